// Stand-in for Google's downloader library: the download service that an app extends. Google
// Play's download server is not here. A client that registers is told how the licence check ends;
// the licence server (a stand-in too) always refuses, so that is STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service {

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
                checkLicense(msg.replyTo);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void checkLicense(final Messenger client) {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(getSALT(), getPackageName(), deviceId);
        new LicenseChecker(this, new ServerManagedPolicy(this, obfuscator), getPublicKey())
                .checkAccess(new LicenseCheckerCallback() {
                    public void allow(int reason) {
                        // There is no download server to fetch the file's address from.
                        tell(client, IDownloaderClient.STATE_FAILED_FETCHING_URL);
                    }

                    public void dontAllow(int reason) {
                        tell(client, IDownloaderClient.STATE_FAILED_UNLICENSED);
                    }

                    public void applicationError(int errorCode) {
                        tell(client, IDownloaderClient.STATE_FAILED_UNLICENSED);
                    }
                });
    }

    private static void tell(Messenger client, int state) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
