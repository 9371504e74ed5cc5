// Stand-in for Google Play services' sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    /** Succeeds with the account that signed in last and has not signed out. */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.account == null)
            return new Task<>(null, new ApiException(ConnectionResult.SIGN_IN_REQUIRED));
        return new Task<>(GoogleSignIn.account, null);
    }

    /** Opens the sign-in screen; GoogleSignInApi reads its answer. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return new Task<>(null, null);
    }
}
