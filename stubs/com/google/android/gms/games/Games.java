// Stand-in for Google Play Games (play-services-games, not served; these machines have no Play
// Games service): the clients for a signed-in account. Scores and achievements are kept in this
// process per player (the account's id) and per leaderboard / achievement id; the "show" intents
// are plain intents the caller starts for a result (see LeaderboardsClient, AchievementsClient).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        // Only the account's id is used and no games sign-in is checked, unlike Play Games.
        return new LeaderboardsClient(account.getId());
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }
}
