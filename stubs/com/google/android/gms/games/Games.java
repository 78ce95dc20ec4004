/*
 * Stand-in for Play Games: the API token and scope, and leaderboards kept in memory.
 */

package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();

    public static final class Leaderboards {

        public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

        private static final Map<String, Long> bestScores = new ConcurrentHashMap<>();

        /**
         * Best score submitted per leaderboard id.
         */
        public static Map<String, Long> getBestScores() {
            return bestScores;
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            // The client is ignored and a higher score always counts as better, whereas Play Games
            // leaderboards can rank lower scores first.
            long best = bestScores.merge(leaderboardId, score, Math::max);
            Log.i("playgames", "Score " + score + " on " + leaderboardId + ", best " + best);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }
    }
}
