// Stand-in (stubs/) for the Google sign-in client, which is not rebuilt here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google sign-in's client: the Intent that asks for the sign-in.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    // Signs out: this stand-in keeps no signed-in account, so there is nothing to clear.
    public void s() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("request_email", options.requestEmail)
                .putExtra("server_client_id", options.serverClientId);
    }
}
