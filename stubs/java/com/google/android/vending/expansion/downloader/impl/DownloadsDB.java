// Stand-in for Google's downloader library: the download records, kept in the app's preferences.
// A finished download is recorded as KEY_COMPLETED.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadsDB {
    public static final String PREFS_NAME = "DownloadsDB";
    public static final String KEY_COMPLETED = "completed";

    private final SharedPreferences prefs;

    private DownloadsDB(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static DownloadsDB getDB(Context context) {
        return new DownloadsDB(context);
    }

    public boolean isDownloadComplete() {
        return prefs.getBoolean(KEY_COMPLETED, false);
    }

    /** Forgets every record. */
    public void erase(Context context) {
        prefs.edit().clear().commit();
    }
}
