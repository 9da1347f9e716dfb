package com.auth0.android.f;

/**
 * Stand-in for the Auth0 credentials (the /oauth/token answer).
 */
public class Credentials {
    private String id_token;
    private String access_token;
    private String refresh_token;
    private String token_type;

    public String getIdToken() {
        return id_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}
