// Stand-in for Google Play Games services: one row of a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

import java.util.Locale;

public class LeaderboardScore {
    private final Player holder;
    private final long rawScore;
    private final long rank;

    public LeaderboardScore(Player holder, long rawScore, long rank) {
        this.holder = holder;
        this.rawScore = rawScore;
        this.rank = rank;
    }

    public Player getScoreHolder() {
        return holder;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    /**
     * Always US grouping here (1234567 gives 1,234,567), not the leaderboard's own score format.
     */
    public String getDisplayScore() {
        return String.format(Locale.US, "%,d", rawScore);
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }
}
