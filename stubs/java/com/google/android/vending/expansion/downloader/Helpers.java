// Stand-in for Google's downloader library: expansion-file names and checks, and display text.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Helpers {
    private static final int[] STATE_STRINGS = {
            R.string.state_unknown, R.string.state_idle, R.string.state_fetching_url,
            R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
            R.string.state_paused_by_request, R.string.state_paused_wifi_disabled,
            R.string.state_paused_need_cellular, R.string.state_paused_roaming,
            R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url, R.string.state_failed_canceled, R.string.state_failed
    };

    /** main.VERSION.PACKAGE.obb, or patch.VERSION.PACKAGE.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** True only when the file is in the app's OBB folder at exactly that size. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(c.getObbDir(), fileName);
        if (!file.exists())
            return false;
        if (file.length() == fileSize)
            return true;
        if (deleteFileOnMismatch)
            file.delete();
        return false;
    }

    /** m:ss, or h:mm:ss from an hour up. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        // Here 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05; from an hour up, the library
        // shows hours and minutes only.
        long s = durationInMilliseconds / 1000;
        if (s >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state > 0 && state < STATE_STRINGS.length ? STATE_STRINGS[state] : STATE_STRINGS[0];
    }
}
