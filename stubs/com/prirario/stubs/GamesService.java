package com.prirario.stubs;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the games service: it keeps the best score posted to each leaderboard id and logs
 * the board it is asked to show, or all boards.
 */
public class GamesService {
    private static final String TAG = "GamesService";

    public final Map<String, Integer> bestScores = new LinkedHashMap<>();

    public void submitScore(String leaderboardId, int score) {
        bestScores.merge(leaderboardId, score, Math::max);
    }

    public void showLeaderboard(String leaderboardId) {
        Log.i(TAG, "leaderboard " + leaderboardId + ": " + bestScores.get(leaderboardId));
    }

    public void showAllLeaderboards() {
        Log.i(TAG, "all leaderboards: " + bestScores);
    }
}
