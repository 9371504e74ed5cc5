/*
 * Drives BMX2YoutubePopup.show against a freshly set-up MainActivity under Robolectric and checks
 * several things: which calls put a popup up, that an installed promoted package stops it, the
 * five-second countdown before the close button, the store link, the looping video list, and how
 * full screen and back presses behave. The helper show() runs the main looper after each call and
 * reports a popup only if a new one appeared, and idleFor advances the main looper's clock, so the
 * tests read their results through these two helpers.
 */
package se.cyreno.selfpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import se.cyreno.skate2.MainActivity;
import se.cyreno.skate2.R;

@RunWith(RobolectricTestRunner.class)
public class BMX2YoutubePopupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The engine's call, and the frame that puts a popup on screen; returns the popup shown, or null. */
    private PopupWindow show() {
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        BMX2YoutubePopup.show(game, game.getWindow().getDecorView(), 4f);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow after = shadowOf(app).getLatestPopupWindow();
        // Robolectric keeps returning the last popup shown, so a call that shows nothing leaves
        // the same object and the reference comparison gives null; on the first call before is
        // null.
        return after != before ? after : null;
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scheduleShowsOnCalls1_4_7And13() {
        // Fourteen calls reach one past the last expected showing: call 13 shows after a gap of
        // six calls, and call 14 must not.
        for (int call = 1; call <= 14; call++)
            assertEquals("call " + call, call == 1 || call == 4 || call == 7 || call == 13, show() != null);
    }

    @Test
    public void neverShowsOnceThePromotedGameIsInstalled() {
        PackageInfo bmx2 = new PackageInfo();
        bmx2.packageName = "se.cyreno.touchgrindbmx2";
        // Registering the package with the shadow package manager makes the promoted game appear
        // installed.
        shadowOf(app.getPackageManager()).installPackage(bmx2);
        for (int call = 1; call <= 4; call++)
            assertEquals(null, show());
    }

    @Test
    public void countdownThenClose() {
        PopupWindow popup = show();
        View content = popup.getContentView();
        TextView countdown = content.findViewById(R.id.countdown);
        View close = content.findViewById(R.id.CloseButton);
        assertEquals("5", countdown.getText().toString());
        assertEquals(View.GONE, close.getVisibility());
        // Five seconds of main-looper time run the countdown out, and the close button then takes
        // the counter's place.
        idleFor(5);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.GONE, countdown.getVisibility());

        // The download button starts a view of the store page for the promoted package, which the
        // test reads from the started-activity queue.
        content.findViewById(R.id.DownloadButton).performClick();
        assertEquals(Uri.parse("market://details?id=se.cyreno.touchgrindbmx2"),
                shadowOf(app).getNextStartedActivity().getData());
        close.performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void playsThePlaylistRoundAndRound() {
        // In this test setup the player view's first child is a TextView that shows the current
        // video id.
        TextView screen = (TextView) ((YouTubePlayerView) show().getContentView().findViewById(R.id.youtube_view)).getChildAt(0);
        // Nine entries for eight videos: the last repeats the first, which proves playback wraps
        // round after the eighth.
        String[] playlist = {"5fKSqonRlSA", "cLUERRrVmvs", "MBoLpa_W3Tk", "x89c7laJ0Eg", "tUO75DWkLqk",
                "DE2Z1yoBVB0", "j4FUxJ1gjbI", "XS4lrOH2JPM", "5fKSqonRlSA"};
        for (String video : playlist) {
            assertEquals(video, screen.getText().toString());
            // Advancing exactly one video's length moves the player to the next id.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YouTubePlayer.VIDEO_MILLIS));
        }
    }

    @Test
    public void fullScreenAndBackPress() {
        PopupWindow popup = show();
        View content = popup.getContentView();
        YouTubePlayerView player = content.findViewById(R.id.youtube_view);
        View logo = content.findViewById(R.id.logo), closeBar = content.findViewById(R.id.CloseButtonView);

        game.onBackPressed(); // during the countdown
        assertTrue(popup.isShowing());
        assertFalse(game.isFinishing());

        // Full screen requests sensor landscape and hides the logo and close bar; one back press
        // undoes all three without closing the popup.
        player.enterFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(View.GONE, logo.getVisibility());
        assertEquals(View.GONE, closeBar.getVisibility());
        game.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.VISIBLE, closeBar.getVisibility());
        assertTrue(popup.isShowing());

        // Once the countdown is over, back closes the popup instead of the activity.
        idleFor(5);
        game.onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(game.isFinishing());
        game.onBackPressed(); // the popup's listener is gone
        assertTrue(game.isFinishing());
    }
}
