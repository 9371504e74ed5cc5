/*
 * Tests the launcher DownloaderActivity. A refused licence sends the user to the store page, the
 * expansion-file check chooses between starting MainActivity and the download service, and the
 * download screen mirrors state messages from the service and sends it requests. Each test
 * registers a binder for the service intent before building the activity: either a real
 * OBBDownloaderService or a Messenger that records every request. The main looper runs after each
 * step so queued callbacks and messages are delivered before the assertions.
 */
package se.cyreno.skate2.obb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import se.cyreno.skate2.MainActivity;
import se.cyreno.skate2.R;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host binds this where the activity binds the download service. */
    private void bindDownloadService(IBinder service) {
        // Call before building the activity, so the binding it makes while starting up gets this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OBBDownloaderService.class),
                new ComponentName(app, OBBDownloaderService.class), service);
    }

    /** Builds the launcher as Android does, with the download service, and lets the licence check answer. */
    private DownloaderActivity launch() {
        bindDownloadService(Robolectric.setupService(OBBDownloaderService.class).onBind(null));
        DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        // Idling lets the licence check answer and any posted work run before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void send(Messenger client, Message msg) throws Exception {
        // Idling delivers the message to the activity's handler before the test reads the screen.
        client.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedLicenceOpensTheStorePageAndCloses() {
        DownloaderActivity activity = launch();
        // A refused licence leaves exactly one started activity, the store page for this game, and
        // finishes the launcher.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=se.cyreno.skate2"), store.getData());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The download service refuses too.
        assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString());
    }

    @Test
    public void expansionFileCheckDecidesBetweenGameAndDownload() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // where the device keeps OBB files
        DownloaderActivity activity = launch();
        shadowOf(app).getNextStartedActivity(); // the store page of the refused licence
        // checkOBBAndLaunch is private, so reflection calls it directly to test each file state
        // without relaunching.
        Method checkOBBAndLaunch = DownloaderActivity.class.getDeclaredMethod("checkOBBAndLaunch");
        checkOBBAndLaunch.setAccessible(true);
        // The name follows the expansion-file pattern of main, version and package, inside the
        // app's OBB directory.
        File obb = new File(activity.getObbDir(), "main.50.se.cyreno.skate2.obb");
        obb.getParentFile().mkdirs();
        RandomAccessFile file = new RandomAccessFile(obb, "rw");

        // A file of exactly MAIN_FILE_SIZE counts as delivered and starts the game. One byte
        // short, below, counts as missing and starts the download service with no activity.
        file.setLength(OBBSetup.MAIN_FILE_SIZE);
        assertTrue(OBBSetup.expansionFilesDelivered(activity));
        checkOBBAndLaunch.invoke(activity);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        file.setLength(OBBSetup.MAIN_FILE_SIZE - 1);
        file.close();
        assertFalse(OBBSetup.expansionFilesDelivered(activity));
        checkOBBAndLaunch.invoke(activity);
        assertEquals(OBBDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The records say the download finished, yet the file is wrong.
        app.getSharedPreferences(DownloadsDB.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(DownloadsDB.KEY_COMPLETED, true).commit();
        // With the completion flag set but a short file, the check clears the flag and shows the
        // Download Failed! dialog.
        checkOBBAndLaunch.invoke(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DownloadsDB.getDB(app).isDownloadComplete());
        assertEquals("Download Failed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void downloadScreenFollowsTheServiceAndSendsItRequests() throws Exception {
        List<Message> requests = new ArrayList<>();
        bindDownloadService(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Android recycles a message after handleMessage returns, so a copy is kept.
                requests.add(Message.obtain(msg));
            }
        }).getBinder());
        // The activity is only created, not started, so the pause click below happens before any
        // connection and must send nothing.
        ActivityController<DownloaderActivity> controller = Robolectric.buildActivity(DownloaderActivity.class).create();
        DownloaderActivity activity = controller.get();
        Button pause = activity.findViewById(R.id.pauseButton);
        pause.performClick(); // before the service connects
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // After connecting, the activity's only message is the request for a client update; its
        // replyTo is the activity's own messenger, which the test uses below to act as the
        // service.
        assertEquals(1, requests.size());
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE, requests.get(0).what);
        Messenger client = requests.get(0).replyTo;

        // Pause and resume alternate on one button, and each press sends the matching request and
        // swaps the label.
        click(pause);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD, requests.get(1).what);
        assertEquals(activity.getString(R.string.text_button_resume), pause.getText().toString());
        click(pause);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD, requests.get(2).what);
        assertEquals(activity.getString(R.string.text_button_pause), pause.getText().toString());

        send(client, Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                IDownloaderClient.STATE_DOWNLOADING, 0));
        Message progress = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
        Bundle data = progress.getData();
        // Worked numbers: 60,000,000 of 240,000,000 is a quarter, shown as 250 on a bar of 1000;
        // 90,000 ms left prints as 1:30, and 512.5 prints as 512 kB/s.
        data.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, 240000000);
        data.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 60000000);
        data.putLong(DownloaderClientMarshaller.PARAM_TIME_REMAINING, 90000);
        data.putFloat(DownloaderClientMarshaller.PARAM_CURRENT_SPEED, 512.5f);
        send(client, progress);
        ProgressBar bar = activity.findViewById(R.id.downloadProgressBar);
        assertEquals(250, bar.getProgress());
        assertEquals(1000, bar.getMax());
        assertEquals("Time left: 1:30 Speed: 512 kB/s",
                ((TextView) activity.findViewById(R.id.downloadInfo)).getText().toString());

        // A download waiting for cellular permission swaps the pause controls for the cellular
        // prompt. Resuming over cellular sends the cellular flag and then continue, and swaps the
        // controls back.
        send(client, Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, 0));
        View cellView = activity.findViewById(R.id.cellView), pauseView = activity.findViewById(R.id.pauseView);
        assertEquals(View.VISIBLE, cellView.getVisibility());
        assertEquals(View.GONE, pauseView.getVisibility());
        click(activity.findViewById(R.id.resumeCellButton));
        assertEquals(DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS, requests.get(3).what);
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, requests.get(3).arg1);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD, requests.get(4).what);
        assertEquals(View.GONE, cellView.getVisibility());
        assertEquals(View.VISIBLE, pauseView.getVisibility());

        // Paused by the service, the button resumes.
        send(client, Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                IDownloaderClient.STATE_PAUSED_ROAMING, 0));
        // A pause the service chose still shows resume, and a press sends continue.
        assertEquals(activity.getString(R.string.text_button_resume), pause.getText().toString());
        click(pause);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD, requests.get(5).what);

        shadowOf(app).getNextStartedActivity(); // the store page of the refused licence
        send(client, Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                IDownloaderClient.STATE_COMPLETED, 0));
        // Completion starts the game.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
