package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

/**
 * Stand-in for the Play services token fetch. It hands out the ID token of the account currently
 * signed in through GoogleSignIn, whatever the scope; any other account needs the user to sign in
 * again (UserRecoverableAuthException).
 */
public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new UserRecoverableAuthException("Account " + accountName + " is not signed in");
        }
        return GoogleSignInAccount.idTokenOf(accountName);
    }
}
