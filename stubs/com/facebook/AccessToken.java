// Stand-in for the Facebook SDK's AccessToken: only the token string that the app sends to its server.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
