// Stand-in for Google Play Games services: loaded leaderboard rows, empty once released.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> scores;

    /**
     * This stub copies a list; Play Games builds from a DataHolder.
     */
    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = new ArrayList<>(scores);
    }

    public int getCount() {
        return scores.size();
    }

    public Iterator<LeaderboardScore> iterator() {
        return scores.iterator();
    }

    public void release() {
        scores.clear();
    }
}
