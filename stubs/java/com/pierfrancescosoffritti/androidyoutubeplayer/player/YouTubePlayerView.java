// Stand-in for the YouTube player library's view. It plays no video: it shows the loaded video's
// id where the video would be.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final TextView screen;
    private final List<YouTubePlayerFullScreenListener> fullScreenListeners = new ArrayList<>();
    private boolean fullScreen;
    private YouTubePlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screen = new TextView(context);
        addView(screen);
    }

    /**
     * Calls onInitSuccess at once and ignores handleNetworkEvents; the library calls it only after
     * its web player has loaded.
     */
    public void initialize(YouTubePlayerInitListener listener, boolean handleNetworkEvents) {
        player = new YouTubePlayer(screen);
        listener.onInitSuccess(player);
    }

    /** Stops the player and empties the view. */
    public void release() {
        player.stop();
        removeAllViews();
    }

    public void addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        fullScreenListeners.add(listener);
    }

    /** What the player's full-screen button does. */
    public void enterFullScreen() {
        if (fullScreen) return;
        fullScreen = true;
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners)
            listener.onYouTubePlayerEnterFullScreen();
    }

    public void exitFullScreen() {
        if (!fullScreen) return;
        fullScreen = false;
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners)
            listener.onYouTubePlayerExitFullScreen();
    }
}
