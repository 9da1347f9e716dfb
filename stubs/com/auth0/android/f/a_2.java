package com.auth0.android.f;

/**
 * Stand-in for the Auth0 user info (the /userinfo answer).
 */
public class a_2 {
    private String sub;
    private String email;
    private String name;
}
