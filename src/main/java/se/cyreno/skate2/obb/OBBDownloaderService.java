package se.cyreno.skate2.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the expansion file for DownloaderActivity. The key and salt are the same placeholders
 * that DownloaderActivity's licence check uses.
 */
public class OBBDownloaderService extends DownloaderService {
    private static final byte[] SALT = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    @Override
    public String getPublicKey() {
        return "YOUR_LVL_PUBLIC_KEY";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }
}
