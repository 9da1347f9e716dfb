package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Play services account chooser started by GoogleSignInClient.getSignInIntent().
 * It signs in the device's first "com.google" account at once and finishes with the result that
 * Auth.GoogleSignInApi reads; with no such account it finishes with SIGN_IN_FAILED.
 * Needs a manifest entry: activity com.google.android.gms.auth.api.signin.SignInActivity.
 */
public class SignInActivity extends Activity {
    static final String EXTRA_ID_TOKEN_REQUESTED = "idTokenRequested";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE);
        Intent data = new Intent();
        if (accounts.length == 0) {
            data.putExtra(GoogleSignInResult.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_FAILED)
                .putExtra(GoogleSignInResult.EXTRA_MESSAGE, "No Google account on this device");
            setResult(RESULT_CANCELED, data);
        } else {
            String email = accounts[0].name;
            boolean idTokenRequested = getIntent().getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false);
            GoogleSignInAccount account = new GoogleSignInAccount(email,
                    idTokenRequested ? GoogleSignInAccount.idTokenOf(email) : null);
            GoogleSignIn.store(this, account);
            data.putExtra(GoogleSignInResult.EXTRA_STATUS, 0)
                .putExtra(GoogleSignInResult.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInResult.EXTRA_ID_TOKEN, account.getIdToken());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
