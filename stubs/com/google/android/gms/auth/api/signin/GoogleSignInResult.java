package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Play services sign-in result, read from the data SignInActivity returned. No
 * data (the user backed out) reads as SIGN_IN_CANCELLED.
 */
public class GoogleSignInResult {
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID_TOKEN = "idToken";

    private final Status status;
    private final GoogleSignInAccount account;

    private GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    public static GoogleSignInResult fromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign-in canceled"), null);
        }
        Status status = new Status(data.getIntExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED),
                data.getStringExtra(EXTRA_MESSAGE));
        String email = data.getStringExtra(EXTRA_EMAIL);
        return new GoogleSignInResult(status,
                email == null ? null : new GoogleSignInAccount(email, data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    public boolean isSuccess() {
        return status.getStatusCode() == 0;
    }

    public Status getStatus() {
        return status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
