// Stand-in for Google Play services: the status codes that the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
}
