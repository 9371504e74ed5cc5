/*
 * Starts the game only after a license check passes and the expansion (OBB) files are present, and
 * downloads those files through a downloader service when they are missing. onCreate binds the
 * views and button handlers, then calls licenseCheck, whose allow callback runs checkOBBAndLaunch;
 * that method either opens MainActivity at once or starts OBBDownloaderService. While the activity
 * is started, the client stub stays connected. onServiceConnected then builds mRemoteService,
 * which the pause and cellular buttons use. The service reports back through
 * onDownloadStateChanged and onDownloadProgress, which update the shared view fields and the
 * paused flag, and STATE_COMPLETED launches the game.
 */
package se.cyreno.skate2.obb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import se.cyreno.Utils;
import se.cyreno.skate2.MainActivity;
import se.cyreno.skate2.R;

/**
 * Implements IDownloaderClient so the stub created in onCreate can forward the service's state,
 * progress and connection callbacks to this instance.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "DownloaderActivity";

    // OBB / LVL variables
    private IDownloaderService mRemoteService = null;
    /**
     * The stub is created in onCreate, connected in onStart and disconnected in onStop, and its
     * messenger is handed to the service in onServiceConnected; mRemoteService stays null until
     * that callback, so every button handler checks it first.
     */
    private IStub mDownloaderClientStub = null;
    // Placeholder salt; use the app's own random bytes
    private static final byte[] LVLSALT = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };
    /**
     * Kept as a field so onDestroy can release the checker; it is assigned only when licenseCheck
     * runs.
     */
    private LicenseChecker lvlChecker;

    // Views
    private ProgressBar progress = null;
    /**
     * All view fields are looked up in onCreate before licenseCheck starts, so the license and
     * download callbacks can use them without null checks.
     */
    private TextView status = null;
    private TextView downloadInfo = null;
    private Button pauseButton = null;
    private LinearLayout mCellMessage = null;
    private LinearLayout mDashboard = null;
    private Button resumeCell = null;

    // State
    private boolean paused = false;

    // UI stuff

    /**
     * Helper method to set a nice readable downloader status
     *
     * @param newState as defined by IDownloaderClient state constants
     */
    private void setState(int newState) {
        // The numeric service state is turned into a string resource by the library helper, so the
        // status text always matches the state constant that was received.
        status.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
    }

    /**
     * Launches the game
     */
    private void launchGame() {
        Intent intent = new Intent(this, MainActivity.class);
        // TASK_ON_HOME places the game's new task above the home screen, so pressing back from the
        // game returns home rather than to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        // Finishing here removes the downloader screen, so it cannot be reached again from the
        // game's back stack.
        finish();
    }

    /**
     * Sets the label of the button depending on downloader state
     *
     * @param paused - true for paused state, false for running state
     */
    private void setButtonPausedState(boolean paused) {
        // The label names the action the next tap will send: "resume" while paused and "pause"
        // while running.
        int stringResourceID = paused ? R.string.text_button_resume :
                R.string.text_button_pause;
        pauseButton.setText(stringResourceID);
    }

    /**
     * Shows an alert and terminates the activity after hitting 'OK'
     */
    private void showAlertThenDie(final String title, final String text) {
        // The license callback that leads here may arrive off the UI thread, and the dialog must
        // be built on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(DownloaderActivity.this)
                        .setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The activity closes only after the user confirms, so the message
                                // stays visible until it is read.
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    private void licenseCheck() {
        // Construct the license checker. The library calls the callback when done.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(LVLSALT, getPackageName(), android_id);
        lvlChecker = new LicenseChecker(
                this,
                new ServerManagedPolicy(this, obfuscator),
                "YOUR_LVL_PUBLIC_KEY");

        // Immediately check
        lvlChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // Yes!
                Log.d("MainActivity", "LVL allows this! " + reason);
                // This is the only path that reaches the OBB check, so nothing is downloaded or
                // launched until licensing allows it.
                checkOBBAndLaunch();
            }

            @Override
            public void dontAllow(int reason) {
                // On RETRY, meaning the server could not give an answer, nothing happens and the
                // screen stays open; any other denial sends the user to the licensing URL and
                // closes the activity.
                if (reason != Policy.RETRY) {
                    // No!
                    lvlChecker.followLastLicensingUrl(DownloaderActivity.this);
                    finish();
                }
            }

            @Override
            public void applicationError(int errorCode) {
                // Only logs, so the screen stays open with no download started.
                Log.e("MainActivity", "LVL Developer error: " + errorCode);
            }
        });
    }

    /**
     * Checks if the OBB files are there, if not downloads them from server
     */
    private void checkOBBAndLaunch() {
        // Checking first avoids starting the service when every listed file already exists with
        // its expected size.
        if (OBBSetup.expansionFilesDelivered(this)) { // Already downloaded. Go!
            launchGame();
        } else { // Not yet downloaded! Start download and show progress
            try {
                Intent launchIntent = new Intent(
                        this,
                        DownloaderActivity.class);
                // This intent reopens this activity from the download notification, and CLEAR_TOP
                // reuses an existing instance instead of stacking a new one.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // With request code 0 and FLAG_UPDATE_CURRENT, any existing pending intent for the
                // same target is reused and its extras are replaced.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Any result other than NO_DOWNLOAD_REQUIRED means the service was started; its
                // progress then arrives through the stub callbacks, so nothing more is done here.
                int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                        this,
                        pendingIntent,
                        OBBDownloaderService.class);

                if (result == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    Log.i(TAG, "NO DOWNLOAD REQUIRED");
                    // Here the library reports nothing to fetch, yet the earlier check found a
                    // file missing or of the wrong size. Erasing the downloader's database clears
                    // its records so that a later run starts the download over.
                    if (OBBSetup.expansionFilesDelivered(this))
                        launchGame();
                    else {
                        Log.i(TAG, "WTF WHERE IS MY FILE?!?!?!?!??!!!");
                        DownloadsDB.getDB(this).erase(this);

                        showAlertThenDie("Download Failed!", "Please close the game and try again");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Thrown by startDownloadServiceIfRequired when it cannot read this app's own
                // package info; it is only logged, and the screen stays without a download.
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
    }

    /*
     * ACTIVITY STUFF
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create connection stub
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, OBBDownloaderService.class);

        // Setup layout
        setContentView(R.layout.downloader_activity);
        setRequestedOrientation(Utils.selectOrientation(this));

        // Progressbar and others
        progress = (ProgressBar) findViewById(R.id.downloadProgressBar);
        // The bar starts at 0 on its default scale until the first onDownloadProgress call sets
        // the maximum to 1000.
        progress.setProgress(0);
        status = (TextView) findViewById(R.id.textViewStatus);
        downloadInfo = (TextView) findViewById(R.id.downloadInfo);
        pauseButton = (Button) findViewById(R.id.pauseButton);
        resumeCell = (Button) findViewById(R.id.resumeCellButton);
        mDashboard = (LinearLayout) findViewById(R.id.pauseView);
        mCellMessage = (LinearLayout) findViewById(R.id.cellView);

        // Set button action
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap before onServiceConnected has supplied the proxy does nothing.
                if (mRemoteService == null) return;

                if (paused) mRemoteService.requestContinueDownload();
                else mRemoteService.requestPauseDownload();

                // Assumes the request succeeded rather than waiting for the next state from the
                // service, which sets the field again in onDownloadStateChanged.
                paused = !paused;
                setButtonPausedState(paused);
            }
        });

        // Set cell button action
        resumeCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mRemoteService == null) return;
                // Sets the flag that allows downloading over mobile data, then resumes, and swaps
                // the cellular prompt back for the dashboard.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
                mDashboard.setVisibility(View.VISIBLE);
            }
        });

        // Do some licensing
        licenseCheck();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Gives the service this client's messenger so it can send state and progress updates
        // here.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the checker's resources; the guard covers the case where licenseCheck never
        // assigned it.
        if (lvlChecker != null) lvlChecker.onDestroy();
    }

    @Override
    protected void onStart() {
        // Connecting in onStart and disconnecting in onStop means callbacks are delivered only
        // while the activity is visible.
        if (null != mDownloaderClientStub) mDownloaderClientStub.connect(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) mDownloaderClientStub.disconnect(this);
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i(TAG, "onDownloadStateChanged: " + newState);
        setState(newState);
        // By default the dashboard is shown and the cellular prompt is hidden; only the failure
        // and need-cellular cases below change this.
        boolean showDashboard = true;
        boolean showCellMessage = false;
        // The field follows the service's state, so the button sends the matching request.
        paused = false;
        boolean indeterminate;
        // Example: STATE_PAUSED_NEED_CELLULAR_PERMISSION hides the dashboard, shows the resumeCell
        // prompt, sets paused so the label reads resume, and stops the spinner.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so its
                // safe to start making remote service calls.
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                // No byte counts exist yet in these states, so the bar spins instead of showing a
                // fraction.
                indeterminate = true;
                break;

            case IDownloaderClient.STATE_DOWNLOADING:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                // Hiding the dashboard also hides the pause button, so after a failure the only
                // feedback is the text in downloadInfo.
                showDashboard = false;
                paused = true;
                indeterminate = false;
                downloadInfo.setText("Download failed. Close and try again.");
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_COMPLETED:
                // Returns before the view updates because launchGame finishes this activity.
                launchGame();
                return;
            // Any state not listed is treated as paused with a spinning bar.
            default:
                paused = true;
                indeterminate = true;
        }
        progress.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is set only when it differs from the current value, so repeated identical
        // states leave the views alone.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progressInfo) {
        // Progress is scaled to 0–1000 for finer steps; for example, 119745897 of 239491794 bytes
        // gives 1000 × 119745897 / 239491794 = 500, a half-filled bar.
        progress.setMax(1000);
        progress.setProgress((int) (1000 * progressInfo.mOverallProgress
                / progressInfo.mOverallTotal));
        // The speed is truncated to whole kB/s, and the library helper formats the remaining time
        // for display.
        downloadInfo.setText("Time left: " + Helpers.getTimeRemaining(progressInfo.mTimeRemaining) +
                " Speed: " + ((int) progressInfo.mCurrentSpeed) + " kB/s");
    }


}
