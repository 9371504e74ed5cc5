// Stand-in for the YouTube player library's player. It is ready once a listener is added; a loaded
// video "plays" for VIDEO_MILLIS on the main looper, its id on the screen, and then ends.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {
    public static final long VIDEO_MILLIS = 30000;

    private final TextView screen;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();
    private final Runnable end = () -> notifyState(PlayerConstants.PlayerState.ENDED);

    YouTubePlayer(TextView screen) {
        this.screen = screen;
    }

    public void addListener(final AbstractYouTubePlayerListener listener) {
        listeners.add(listener);
        handler.post(listener::onReady);
    }

    public void loadVideo(String videoId, float startSeconds) {
        screen.setText(videoId);
        handler.removeCallbacks(end);
        handler.postDelayed(end, VIDEO_MILLIS);
        notifyState(PlayerConstants.PlayerState.PLAYING);
    }

    void stop() {
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void notifyState(PlayerConstants.PlayerState state) {
        for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners))
            listener.onStateChange(state);
    }
}
