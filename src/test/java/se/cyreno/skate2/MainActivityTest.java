/*
 * Checks that runOnGLThread hands work to the GL render thread, and how MainActivity picks its
 * requested orientation. A phone defaults to sensor portrait and a screen of smallest width 600dp
 * to sensor landscape. setOrientation with an explicit value switches, and ORIENTATION_UNDEFINED
 * returns to the device's default.
 */
package se.cyreno.skate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity startGame() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void runOnGLThreadRunsOnTheGLThread() throws Exception {
        MainActivity game = startGame();
        // The latch and one-element array let the lambda report back from the other thread; await
        // fails the test if it has not run within ten seconds.
        CountDownLatch ran = new CountDownLatch(1);
        String[] thread = new String[1];
        game.runOnGLThread(() -> {
            thread[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The thread name doubles as the failure message.
        assertTrue(thread[0], thread[0].startsWith("GLThread"));
    }

    @Test
    public void phonePlaysInPortrait() {
        MainActivity game = startGame();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        game.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        game.setOrientation(Configuration.ORIENTATION_UNDEFINED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreenPlaysInLandscape() {
        MainActivity game = startGame();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        game.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        game.setOrientation(Configuration.ORIENTATION_UNDEFINED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
    }
}
