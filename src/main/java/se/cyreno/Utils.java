package se.cyreno;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class Utils {

    /**
     * Large screens (smallest width 600dp or more) play in landscape, phones in portrait; the
     * sensor picks which way round.
     */
    public static int selectOrientation(Activity activity) {
        if (activity.getResources().getConfiguration().smallestScreenWidthDp >= 600)
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }
}
