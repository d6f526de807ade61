package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play games' leaderboards and achievements, a service that is not rebuilt:
 * it records scores and achievement steps, and its show calls give the screen's intent.
 */
public final class Games {
    public static final String SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();

    public static class Leaderboards {
        /** leaderboard id to the last score submitted */
        public final Map<String, Long> scores = new LinkedHashMap<String, Long>();

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            // Keeps the last score even if lower, while Play games keeps the best.
            scores.put(leaderboardId, score);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(SHOW_LEADERBOARD);
        }
    }

    public static class Achievements {
        /** achievement id to its steps; -1 once unlocked */
        public final Map<String, Integer> steps = new LinkedHashMap<String, Integer>();

        public void unlock(GoogleApiClient client, String id) {
            steps.put(id, -1);
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            Integer now = steps.get(id);
            steps.put(id, (now == null ? 0 : now) + numSteps);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(SHOW_ACHIEVEMENTS);
        }
    }
}
