// Stand-in (stubs/) for the Google sign-in options, which is not rebuilt here.
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options: whether the email is asked for, and the server key
 * an id token is asked for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions w = new GoogleSignInOptions(false, null);

    final boolean requestEmail;
    final String serverClientId;

    private GoogleSignInOptions(boolean requestEmail, String serverClientId) {
        this.requestEmail = requestEmail;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            serverClientId = options.serverClientId;
        }

        public Builder b() {
            requestEmail = true;
            return this;
        }

        public Builder d(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, serverClientId);
        }
    }
}
