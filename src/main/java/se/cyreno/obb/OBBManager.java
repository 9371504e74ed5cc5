/*
 * Opens the app's expansion zip (main version 50, patch version 0) once, in the constructor, then
 * answers lookups of single entries in it: the zip file name, the position and the uncompressed
 * length. A caller can use these with assetsFD to read an entry straight from the archive. If
 * opening failed, every lookup returns null or -1.
 */
package se.cyreno.obb;

import android.content.Context;
import android.util.Log;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

public class OBBManager
{
    private static final String TAG = "RawAccessOBB";

    /**
     * Stays null when the constructor fails to open the zip, and each getter checks it before
     * looking up an entry.
     */
    ZipResourceFile     file = null;

    /**
     * Stays 0 unless getFd succeeds, so 0 here also means the zip was not usable.
     */
    public int assetsFD = 0;

    public OBBManager(Context context)
    {
        try
        {
            Log.i(TAG, "Trying to get Assets file with main version 50 patch version 0");
            file = APKExpansionSupport.getAPKExpansionZipFile(context, 50, 0);
            // If getFd throws, file is already set, so the lookups still work while assetsFD keeps
            // 0.
            assetsFD = file.getFd();
            Log.i(TAG, "Initialized Assets file");
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to init Assets file");
            if(file == null)
                Log.e(TAG, "couldn't open Assets file");
            e.printStackTrace();
        }
    }

    public String getAssetZipFile(String name)
    {
        if(file == null)
            return null;

        ZipResourceFile.ZipEntryRO    resource = file.getEntry(name);
        if(resource == null)
            return null;

        return resource.mZipFileName;
    }

    public long getAssetOffset(String name)
    {
        if(file == null)
            return -1;

        ZipResourceFile.ZipEntryRO    resource = file.getEntry(name);
        if(resource == null)
            return -1;

        // Position of the entry within the archive named by getAssetZipFile, to be paired with
        // that file's descriptor.
        return resource.mOffset;
    }

    public long getAssetLength(String name)
    {
        if(file == null)
            return -1;

        ZipResourceFile.ZipEntryRO    resource = file.getEntry(name);
        if(resource == null)
            return -1;

        return resource.mUncompressedLength;
    }
}
