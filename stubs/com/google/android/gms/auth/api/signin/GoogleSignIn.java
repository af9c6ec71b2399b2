// Stand-in (stubs/) for the Google sign-in, which is not rebuilt here.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;

import O1.j_2;
import q1.b_2;

/**
 * The sign-in Intent's answer carries the id token in EXTRA_ID_TOKEN; an answer without one is a cancelled sign-in.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.action.SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "id_token";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static j_2 getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) return new j_2(null, new b_2(CommonStatusCodes.CANCELED));
        return new j_2(new GoogleSignInAccount(idToken), null);
    }
}
