// Stand-in for Play Games' leaderboards (play-services-games, not served); see Games. A leaderboard
// keeps the player's best score, larger being better (the Play Games default). Its view is the
// intent action com.google.android.gms.games.VIEW_LEADERBOARD_SCORES with extras "leaderboardId",
// "playerId" and, once the player has a score there, "score" (long).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    /** Player id to leaderboard id to best score. */
    private static final Map<String, Map<String, Long>> BEST = new HashMap<>();

    private final String playerId;

    LeaderboardsClient(String playerId) {
        this.playerId = playerId;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BEST) {
            Map<String, Long> boards = BEST.get(playerId);
            if (boards == null) {
                boards = new HashMap<>();
                BEST.put(playerId, boards);
            }
            Long best = boards.get(leaderboardId);
            if (best == null || score > best) {
                boards.put(leaderboardId, score);
            }
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_VIEW_LEADERBOARD);
        intent.putExtra("leaderboardId", leaderboardId);
        intent.putExtra("playerId", playerId);
        synchronized (BEST) {
            Map<String, Long> boards = BEST.get(playerId);
            Long best = boards == null ? null : boards.get(leaderboardId);
            if (best != null) {
                intent.putExtra("score", best.longValue());
            }
        }
        return Tasks.forResult(intent);
    }
}
