package se.cyreno.skate2.obb;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

public class OBBSetup {

    public static final boolean DEVELOPMENT_MODE = true;

    /**
     * The MAIN version of the app.
     */
    public static final int MAIN_VERSION = 50;
    /**
     * Exact byte size of the main file. The file counts as delivered only at this size.
     */
    public static final long MAIN_FILE_SIZE = 239491794;

    /**
     * The PATCH version of the app.
     */
    public static final int PATCH_VERSION = 0;



    /**
     * The array containing all expansion files
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // TRUE is the MAIN file, false is the PATCH file
                    MAIN_VERSION, // version of the APK
                    MAIN_FILE_SIZE // size of the file in bytes
            ),
    };



    /**
     * True only if every listed file exists at its size. An empty list would return true.
     */
    static boolean expansionFilesDelivered(Context context) {
        for (XAPKFile xf : xAPKS) {
            // The name is built from main or patch plus the version, e.g. main.50.<package>.obb.
            String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }

    /**
     * Class to define the downloadable files
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
