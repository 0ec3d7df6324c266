/* Stand-in for Google Play Games services (a sign-in service and a game's server): not the real library. */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Google Play Games services' Leaderboards, reached as Games.Leaderboards (not the
 * real library).
 */
public interface Leaderboards {
    /** An Intent for the Play Games app's screen listing all leaderboards. */
    Intent getAllLeaderboardsIntent(GoogleApiClient apiClient);

    /**
     * The library also has a three-argument submitScore without a tag, which this stub lacks.
     */
    void submitScore(GoogleApiClient apiClient, String leaderboardId, long score, String scoreTag);

    PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
            GoogleApiClient apiClient, String leaderboardId, int span, int leaderboardCollection);

    /** The player's score on one leaderboard; getScore() is null when there is none. */
    interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }
}
