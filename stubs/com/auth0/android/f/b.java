package com.auth0.android.f;

/**
 * Stand-in for the Auth0 user profile (the /tokeninfo answer).
 */
public class b {
    private String user_id;
    private String email;
    private String name;
}
