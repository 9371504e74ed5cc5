// Stand-in for Google Play services' sign-in. It keeps the signed-in account in the memory of the
// running app.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    static GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Null when nobody is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }
}
