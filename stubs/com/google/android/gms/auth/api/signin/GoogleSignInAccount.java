package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a signed-in Google account: its email and, when the sign-in options asked for one,
 * an ID token. The ID token is "google:&lt;email&gt;", the form the backend stand-in accepts.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public static String idTokenOf(String email) {
        return "google:" + email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
