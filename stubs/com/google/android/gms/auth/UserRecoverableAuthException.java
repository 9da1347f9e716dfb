package com.google.android.gms.auth;

/**
 * Stand-in for the Play services token error that the user can resolve by signing in again.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
