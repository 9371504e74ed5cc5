// Stand-in for the YouTube player library (its old API is not served): the player's states.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState { PLAYING, ENDED }
}
