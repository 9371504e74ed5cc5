// Stand-in for the YouTube player library: a player's events.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public abstract class AbstractYouTubePlayerListener {
    public void onReady() {
    }

    public void onStateChange(PlayerConstants.PlayerState state) {
    }
}
