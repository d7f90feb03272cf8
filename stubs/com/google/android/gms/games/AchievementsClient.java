// Stand-in for Play Games' achievements (play-services-games, not served); see Games. Unlocking is
// kept per player; unlocking again changes nothing. Its view is the intent action
// com.google.android.gms.games.VIEW_ACHIEVEMENTS with extras "playerId" and "unlocked" (a String
// ArrayList of the unlocked achievement ids, in unlock order).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    /** Player id to the ids of the achievements unlocked, in unlock order. */
    private static final Map<String, Set<String>> UNLOCKED = new HashMap<>();

    private final String playerId;

    AchievementsClient(String playerId) {
        this.playerId = playerId;
    }

    public void unlock(String id) {
        synchronized (UNLOCKED) {
            Set<String> ids = UNLOCKED.get(playerId);
            if (ids == null) {
                ids = new LinkedHashSet<>();
                UNLOCKED.put(playerId, ids);
            }
            ids.add(id);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent(ACTION_VIEW_ACHIEVEMENTS);
        intent.putExtra("playerId", playerId);
        synchronized (UNLOCKED) {
            Set<String> ids = UNLOCKED.get(playerId);
            intent.putStringArrayListExtra("unlocked", ids == null ? new ArrayList<String>() : new ArrayList<>(ids));
        }
        return Tasks.forResult(intent);
    }
}
