// Stand-in for Google Play services' sign-in: reads the sign-in screen's answer, an Intent whose
// EXTRA_* values carry the account that the user picked.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public class GoogleSignInApi {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    /** A picked account signs in and is remembered; no answer or no account is a failure. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null)
            return new GoogleSignInResult(null);
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignIn.account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_DISPLAY_NAME), photoUrl == null ? null : Uri.parse(photoUrl),
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        return new GoogleSignInResult(GoogleSignIn.account);
    }
}
