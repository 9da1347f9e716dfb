package com.google.android.gms.auth;

/**
 * Stand-in for the Play services token error.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
