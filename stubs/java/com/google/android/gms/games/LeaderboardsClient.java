// Stand-in for Google Play Games services: leaderboards. It keeps each player's best score on
// each leaderboard in the memory of the running app; other players' rows are those of the
// accounts that signed in before and submitted.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Here timeSpan and collection are ignored: every span and collection reads one in-memory board
 * per leaderboard id, where the real client loads the scores of the span and collection asked for.
 */
public class LeaderboardsClient {

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
            scores.release();
        }
    }

    private static final Map<String, Map<String, LeaderboardScore>> BOARDS = new HashMap<>();
    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** Opens the leaderboard's screen. */
    public Task<Intent> getLeaderboardIntent(String id, int timeSpan, int collection) {
        return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboardId", id).putExtra("timeSpan", timeSpan)
                .putExtra("collection", collection), null);
    }

    /** Only the player's best score counts. */
    public void submitScore(String id, long score) {
        Map<String, LeaderboardScore> board = BOARDS.computeIfAbsent(id, k -> new HashMap<>());
        LeaderboardScore best = board.get(account.getId());
        if (best == null || score > best.getRawScore())
            board.put(account.getId(), new LeaderboardScore(new Player(account), score, 0));
    }

    /** Ranked from 1, highest score first: at most maxResults rows around the signed-in player. */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String id, int timeSpan,
            int collection, int maxResults) {
        if (account == null)
            return new Task<>(null, new ApiException(ConnectionResult.SIGN_IN_REQUIRED));
        // Equal scores get separate ranks here, in the order the sort leaves them, so two players
        // tied at 500 show as ranks 1 and 2.
        List<LeaderboardScore> ranked = new ArrayList<>(BOARDS.getOrDefault(id, new HashMap<>()).values());
        ranked.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        int me = 0;
        for (int i = 0; i < ranked.size(); i++)
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(account.getId()))
                me = i;
        int from = Math.max(0, Math.min(me - maxResults / 2, ranked.size() - maxResults));
        List<LeaderboardScore> rows = new ArrayList<>();
        for (int i = from; i < Math.min(ranked.size(), from + maxResults); i++)
            rows.add(new LeaderboardScore(ranked.get(i).getScoreHolder(), ranked.get(i).getRawScore(), i + 1));
        return new Task<>(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(rows))), null);
    }
}
