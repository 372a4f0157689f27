// Stand-in for play-services-auth GoogleSignInAccount: only the ID token that the app sends to its server.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
