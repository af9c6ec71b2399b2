// Stand-in (stubs/) for the Google sign-in account, which is not rebuilt here.
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a signed-in Google account: A() is its id token.
 */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String A() {
        return idToken;
    }
}
