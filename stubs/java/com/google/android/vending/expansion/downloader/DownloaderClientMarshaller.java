// Stand-in for Google's downloader library: connects a download screen to the download service
// and hands the service's state and progress messages to the screen on the main thread.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** arg1 is the new state. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    /** The data holds the PARAM_* values. */
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_OVERALL_TOTAL = "overallTotal";
    public static final String PARAM_OVERALL_PROGRESS = "overallProgress";
    public static final String PARAM_TIME_REMAINING = "timeRemaining";
    public static final String PARAM_CURRENT_SPEED = "currentSpeed";

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                    Bundle b = msg.getData();
                    client.onDownloadProgress(new DownloadProgressInfo(b.getLong(PARAM_OVERALL_TOTAL),
                            b.getLong(PARAM_OVERALL_PROGRESS), b.getLong(PARAM_TIME_REMAINING),
                            b.getFloat(PARAM_CURRENT_SPEED)));
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            private boolean bound;

            public Messenger getMessenger() {
                return messenger;
            }

            public void connect(Context c) {
                bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c) {
                if (bound) c.unbindService(connection);
                bound = false;
            }
        };
    }

    /**
     * Here notificationClient is ignored; the library passes it to the service with the start
     * request. Only 0 or 2 can come back, never the library's answer that a licence check is
     * needed.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // Only the preference flag decides here; the library also checks the recorded download
        // against the app's version before skipping.
        if (DownloadsDB.getDB(context).isDownloadComplete())
            return NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
