package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Play services sign-in client. Interactive sign-in goes through SignInActivity;
 * silent sign-in renews the stored account while it is still on the device.
 */
public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(context);
        if (last == null || !GoogleSignIn.isOnDevice(context, last.getEmail())) {
            return Task.forException(new IllegalStateException("Sign-in required"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(last.getEmail(),
                options.idTokenRequested ? GoogleSignInAccount.idTokenOf(last.getEmail()) : null);
        GoogleSignIn.store(context, account);
        return Task.forResult(account);
    }

    /** The intent to start for a result; the result data goes to Auth.GoogleSignInApi. */
    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class)
                .putExtra(SignInActivity.EXTRA_ID_TOKEN_REQUESTED, options.idTokenRequested);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context, null);
        return Task.forResult(null);
    }
}
