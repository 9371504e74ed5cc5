// Stand-in for Google Play Games services: achievements. It keeps each player's achievement states
// in the memory of the running app.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private static final Map<String, Map<String, Integer>> STATES = new HashMap<>();
    private final Map<String, Integer> states;

    AchievementsClient(GoogleSignInAccount account) {
        states = STATES.computeIfAbsent(account.getId(), k -> new HashMap<>());
    }

    /** Opens the achievements screen. */
    public Task<Intent> getAchievementsIntent() {
        return new Task<>(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"), null);
    }

    /** An unlocked achievement stays unlocked. */
    public void reveal(String id) {
        states.putIfAbsent(id, STATE_REVEALED);
    }

    public void unlock(String id) {
        states.put(id, STATE_UNLOCKED);
    }

    /** One of the STATE_* values, or null while the achievement is hidden. */
    public Integer getState(String id) {
        return states.get(id);
    }
}
