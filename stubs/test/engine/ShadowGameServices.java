// Stand-in for the game's native engine: receives GameServices' native callbacks (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

import se.cyreno.gameservices.GameServices;

/**
 * Each shadowed callback only appends its name and arguments to Engine.calls, so tests can read
 * what GameServices handed over.
 */
@Implements(GameServices.class)
public class ShadowGameServices {
    @Implementation
    protected void onAuthComplete(long nativeInstance, boolean success) {
        Engine.record("onAuthComplete", nativeInstance, success);
    }

    @Implementation
    protected static void onUserSignedOut(long nativeInstance) {
        Engine.record("onUserSignedOut", nativeInstance);
    }

    @Implementation
    protected static void onLeaderboardDownloaded(long leaderboardInstance, int requestID, GameServices.ScoreEntry[] scores) {
        Engine.record("onLeaderboardDownloaded", leaderboardInstance, requestID, scores);
    }

    @Implementation
    protected static void onImageDownloaded(long nativeInstance, String url, ByteBuffer buf, int w, int h, int stride) {
        Engine.record("onImageDownloaded", nativeInstance, url, buf, w, h, stride);
    }

    @Implementation
    protected static void onImageDownloadFailed(long nativeInstance, String url) {
        Engine.record("onImageDownloadFailed", nativeInstance, url);
    }
}
