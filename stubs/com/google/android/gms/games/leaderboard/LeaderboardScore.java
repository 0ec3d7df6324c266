/* Stand-in for Google Play Games services (a sign-in service and a game's server): not the real library. */
package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Google Play Games services' LeaderboardScore: one score on a leaderboard (not the
 * real library).
 */
public interface LeaderboardScore {
    /**
     * The library's LeaderboardScore also gives rank, display score and the score holder.
     */
    long getRawScore();
}
