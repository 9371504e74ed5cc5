/*
 * Connects native game code to Google Play Games sign-in, achievements and leaderboards, and to a
 * small cache of downloaded images. Native code calls the public methods, and most results come
 * back through the call* helpers. These post work to the GL thread, where the native methods run
 * with the stored native pointer. Leaderboard results are passed straight to native code from the
 * completion listener. Images are looked up in the cache first; on a miss they are fetched on a
 * background task, decoded into a direct pixel buffer, cached and then reported.
 */
package se.cyreno.gameservices;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import se.cyreno.skate2.MainActivity;
import se.cyreno.skate2.R;

public class GameServices {

    /**
     * Holds a decoded image in the form native code reads it: the raw pixels plus width, height
     * and row stride in bytes, all taken from the Bitmap.
     */
    public class CachedBitmap
    {
        ByteBuffer buffer;
        int width;
        int height;
        int stride;
        /**
         * Milliseconds from System.currentTimeMillis, set on insert and refreshed on each cache
         * hit. The smallest value is evicted first.
         */
        long lastAccess;
        /**
         * Entries with this set are skipped by the eviction scan in addToBmpCache.
         */
        boolean alwaysKeep = false;
    }

    /**
     * One leaderboard row handed to native code as an array element. rank and score are display
     * strings and rawRank and rawScore are their numbers. image stays null when the player has no
     * icon.
     */
    public class ScoreEntry
    {
        public String id;
        public String name;
        public String rank;
        public String score;
        public long rawRank;
        public long rawScore;
        public String image;
    }

    private static final String TAG = "GameServices";
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    /**
     * Public so the activity can recognise the sign-in result and route it to activityResult. The
     * other two codes are not handled there.
     */
    public static final int RC_SIGN_IN = 9005;

    /**
     * Number of entries at which addToBmpCache evicts one before inserting.
     */
    private static final int CACHE_SIZE = 32;

    /**
     * Static, so every instance shares it. Zero means native code is gone, and the GL-thread
     * callbacks check it when they run.
     */
    private static long native_instance;

    private MainActivity activity;

    String localPlayerID;
    String localPlayerName;
    String localPlayerImageID;
    String serverAuthCode;

    private DownloadImage downloadImageTask;
    private SimpleArrayMap<String, CachedBitmap> bmpCache = new SimpleArrayMap<>();

    private GoogleSignInOptions signInOptions;

    /**
     * Set only in signInSuccess and cleared only when a sign-out completes.
     */
    boolean signedIn = false;

    /**
     * The sign-in options ask for a server auth code for the configured web client id, plus the
     * player id and profile. Registering with the activity lets sign-in results reach
     * activityResult.
     */
    public GameServices(MainActivity activity, long native_instance_) {
        Log.d(TAG, "<init> GameServices java side");

        this.activity = activity;
        native_instance = native_instance_;

        signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestServerAuthCode(activity.getString(R.string.default_web_client_id))
                        .requestId()
                        .requestProfile()
                        .build();

        activity.setGameServices(this);
    }

    /**
     * Cancels the latest pending download and unregisters from the activity. Zeroing
     * native_instance turns any auth or image callback already queued for the GL thread into a
     * no-op.
     */
    public void shutdown() {
        if (downloadImageTask != null)
        {
            downloadImageTask.cancel(true);
            downloadImageTask = null;
        }

        activity.setGameServices(null);
        native_instance = 0;
    }

    //	***********************************************
    //	Small helpers ---------------------------------
    //	***********************************************

    private void signInSuccess(GoogleSignInAccount account)
    {
        // If the account has no photo URL, localPlayerImageID keeps whatever value it held before.
        // Success is reported to native code only after every field is stored.
        localPlayerID = account.getId();
        localPlayerName = account.getDisplayName();
        if (account.getPhotoUrl() != null)
            localPlayerImageID = account.getPhotoUrl().toString();
        serverAuthCode = account.getServerAuthCode();
        signedIn = true;

        callOnAuthComplete(true);
    }

    //	***********************************************
    //	Activity events -------------------------------
    //	***********************************************

    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the sign-in request is handled. A null or unsuccessful result reports failure to
        // native code.
        if (requestCode == RC_SIGN_IN)
        {
            GoogleSignInResult r = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (r != null && r.isSuccess())
                signInSuccess(r.getSignInAccount());
            else
                callOnAuthComplete(false);
        }
    }

    //	***********************************************
    //	Signin ----------------------------------------
    //	***********************************************

    public void signIn()
    {
        // If the flag is already set, the last signed-in account is reused and success is reported
        // again. Otherwise a silent sign-in runs first.
        if (!isSignedIn()) {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task)
                {
                    if (task.isSuccessful())
                        signInSuccess(task.getResult());
                    else
                    {
                        // Silent sign in failed, try explicit sign-in
                        if (((ApiException) task.getException()).getStatusCode() == ConnectionResult.SIGN_IN_REQUIRED)
                        {
                            // Launches the interactive sign-in; its outcome arrives later through
                            // activityResult with RC_SIGN_IN. Any other error status reports
                            // failure right away.
                            Intent signInIntent = GoogleSignIn.getClient(activity, signInOptions).getSignInIntent();
                            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
                        }
                        else
                            callOnAuthComplete(false);
                    }
                }
            });
        }
        else
            signInSuccess(GoogleSignIn.getLastSignedInAccount(activity));
    }

    public void signOut()
    {
        // The flag is cleared and native code is told in the completion listener, whether the
        // sign-out task succeeded or not.
        GoogleSignIn.getClient(activity, signInOptions).signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task)
            {
                signedIn = false;
                callOnUserSignedOut();
            }
        });
    }

    public boolean isSignedIn()
    {
        return signedIn;
    }

    //	***********************************************
    //	Achievements    -------------------------------
    //	***********************************************

    public void showAchievements()
    {
        // Builds a client for the last signed-in account on each call. The intent is launched only
        // on success, and nothing happens on failure.
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    public void showLeaderboard(String id)
    {
        // Weekly time span, public collection
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getLeaderboardIntent(id, 1, 0)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // The result code comes back to the activity but activityResult ignores
                        // it.
                        activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    public void revealAchievement(String id)
    {
        // Null or empty ids return before any client is created. unlockAchievement below does the
        // same.
        if (id == null || id.isEmpty()) return;
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).reveal(id);
    }

    public void unlockAchievement(String id)
    {
        if (id == null || id.isEmpty()) return;
        Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).unlock(id);
    }

    //	***********************************************
    //	Leaderboards    -------------------------------
    //	***********************************************

    public void submitScore(String id, long score)
    {
        // Nothing is reported back to native code for a submission.
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).submitScore(id, score);
    }

    /**
     * Loads up to len scores centred on the local player. The reply carries the caller's
     * leaderboard_native_instance and requestID so native code can match it to its request. It is
     * called directly from the listener and does not check native_instance.
     */
    public void getScoresForLeaderboard(final long leaderboard_native_instance, String leaderboardID, int len, final int requestID)
    {
        // Weekly time span, public collection
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .loadPlayerCenteredScores(leaderboardID, 1, 0, len)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task)
                    {
                        // A failed load, e.g. when not signed in, hands native code no rows.
                        if (!task.isSuccessful())
                        {
                            onLeaderboardDownloaded(leaderboard_native_instance, requestID, new ScoreEntry[0]);
                            return;
                        }

                        LeaderboardScoreBuffer buffer = task.getResult().get().getScores();
                        // The array is sized from the buffer count, and i fills it in iteration
                        // order.
                        ScoreEntry scoreEntries[] = new ScoreEntry[buffer.getCount()];

                        int i = 0;
                        for (LeaderboardScore score : buffer)
                        {
                            ScoreEntry entry = new ScoreEntry();
                            entry.id = score.getScoreHolder().getPlayerId();
                            entry.name = score.getScoreHolder().getDisplayName();
                            entry.rank = score.getDisplayRank();
                            entry.score = score.getDisplayScore();
                            entry.rawRank = score.getRank();
                            entry.rawScore = score.getRawScore();
                            if (score.getScoreHolder().hasIconImage())
                                entry.image = score.getScoreHolder().getIconImageUrl();

                            scoreEntries[i++] = entry;
                        }

                        // The buffer is released only after every field has been copied into plain
                        // ScoreEntry objects, so entries never refer to released data.
                        task.getResult().get().release();

                        onLeaderboardDownloaded(leaderboard_native_instance, requestID, scoreEntries);
                    }
                });
    }

    //	***********************************************
    //	Images ----------------------------------------
    //  Uses an internal cache of 32 bitmaps
    //	***********************************************

    public synchronized void downloadImage(final String url)
    {
        // Image exists in cache?
        CachedBitmap cachedImage = bmpCache.get(url);
        // On a hit the timestamp is refreshed and the cached buffer is reported without any
        // network access. On a miss the task is created on the UI thread, as AsyncTask requires.
        // Each miss replaces downloadImageTask, so shutdown can cancel only the latest one, and
        // two requests for the same URL both download it.
        if (cachedImage != null)
        {
            // Use cached image
            cachedImage.lastAccess = System.currentTimeMillis();
            callOnImageDownloaded(url, cachedImage.buffer, cachedImage.width, cachedImage.height, cachedImage.stride);
        } else {
            // Download image
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadImageTask = new DownloadImage();
                    downloadImageTask.execute(url);
                }
            });
        }
    }

    private final class DownloadImage extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... args)
        {
            // Kept outside the try so the finally block can disconnect on every path.
            HttpURLConnection connection = null;
            try {
                URL url = new URL(args[0]);
                connection = (HttpURLConnection)url.openConnection();
                connection.connect();

                //  Server responds anything but 200 OK?
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 status is reported as a failure. The returned message goes only to
                    // the AsyncTask result.
                    callOnImageDownloadFailed(args[0]);
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // If the stream cannot be decoded, bmp is null. The next line then throws, and the
                // catch block reports the failure.
                Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());
                // A direct buffer sized to getByteCount holds every pixel row in the bitmap's own
                // format. getRowBytes is passed as the stride to match.
                ByteBuffer buffer = ByteBuffer.allocateDirect(bmp.getByteCount());
                bmp.copyPixelsToBuffer(buffer);

                downloadImageTask = null;

                // The image is cached before it is reported, so a request that arrives after the
                // callback finds it in the cache.
                addToBmpCache(args[0], buffer, bmp.getWidth(), bmp.getHeight(), bmp.getRowBytes());

                callOnImageDownloaded(args[0], buffer, bmp.getWidth(), bmp.getHeight(), bmp.getRowBytes());
            }
            catch (Exception e) {
                callOnImageDownloadFailed(args[0]);
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }
    }

    /**
     * When the cache is full, one entry is removed first. The scan starts with minLastAccess at
     * the current time and keeps the oldest entry that is not alwaysKeep. For example, stamps 100,
     * 50 and an alwaysKeep 10 remove the entry at 50. If no entry qualifies, index 0 is removed.
     * The check uses size alone, so re-adding an existing URL to a full cache still evicts an
     * entry.
     */
    private synchronized void addToBmpCache(String url, ByteBuffer buf, int w, int h, int stride) {
        // Is cache full? Get rid of one item
        if (bmpCache.size() == CACHE_SIZE)
        {
            long minLastAccess = System.currentTimeMillis();
            int itemToRemove = 0;
            for (int i = 0; i < bmpCache.size(); i++)
            {
                CachedBitmap tmp = bmpCache.valueAt(i);
                if (!tmp.alwaysKeep && tmp.lastAccess < minLastAccess)
                {
                    itemToRemove = i;
                    minLastAccess = tmp.lastAccess;
                }
            }
            bmpCache.removeAt(itemToRemove);
        }

        CachedBitmap tmp = new CachedBitmap();
        tmp.buffer = buf;
        tmp.width = w;
        tmp.height = h;
        tmp.stride = stride;
        tmp.lastAccess = System.currentTimeMillis();
        tmp.alwaysKeep = (url == localPlayerImageID);

        bmpCache.put(url, tmp);
    }

    //	***********************************************
    //	Callbacks to C++ ------------------------------
    //	***********************************************

    void callOnAuthComplete(final boolean signedIn)
    {
        // Each callback is posted to the GL thread, and native_instance is read when it runs, not
        // when it is posted. A shutdown in between therefore drops the call.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (native_instance != 0)
                    onAuthComplete(native_instance, signedIn);
            }
        });
    }

    void callOnUserSignedOut()
    {
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (native_instance != 0)
                    onUserSignedOut(native_instance);
            }
        });
    }

    void callOnImageDownloaded(final String url, final ByteBuffer buf, final int w, final int h, final int stride)
    {
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (native_instance != 0)
                    onImageDownloaded(native_instance, url, buf, w, h, stride);
            }
        });
    }

    void callOnImageDownloadFailed(final String url)
    {
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (native_instance != 0)
                    onImageDownloadFailed(native_instance, url);
            }
        });
    }

    /**
     * Implemented in native code. Every entry point takes the native pointer as its first
     * argument; only this one is an instance method.
     */
    private native void onAuthComplete(long native_instance, boolean success);

    private static native void onUserSignedOut(long native_instance);

    private static native void onLeaderboardDownloaded(long leaderboard_native_instance, int requestID, ScoreEntry[] scores);

    private static native void onImageDownloaded(long native_instance, String url, ByteBuffer buf, int w, int h, int stride);

    private static native void onImageDownloadFailed(long native_instance, String url);
}
