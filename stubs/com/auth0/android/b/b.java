package com.auth0.android.b;

/**
 * Stand-in for the Auth0 authentication error: a failed call.
 */
public class b extends Exception {
    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
