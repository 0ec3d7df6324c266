/* Stand-in for Google Play Games services (a sign-in service and a game's server): not the real library. */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games services' Games entry point (not the real library). The one local
 * player's unlocked achievements, best scores and sign-out are kept for the life of the process;
 * the screen intents name the Play Games app's screens.
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private static final Set<String> unlockedAchievements = new HashSet<>();
    private static final Map<String, Long> bestScores = new HashMap<>();
    private static boolean signedOut;

    public static final Achievements Achievements = new Achievements() {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        @Override
        public void unlock(GoogleApiClient apiClient, String id) {
            // Unlocking works here whether or not apiClient is connected, while the library's
            // calls need a connected client.
            unlockedAchievements.add(id);
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }

        /** Keeps the higher of this and any earlier score; the tag is not kept. */
        @Override
        public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score,
                String scoreTag) {
            // Higher is taken as better for every leaderboard, while the service follows each
            // leaderboard's own order, which may favour lower scores.
            bestScores.merge(leaderboardId, score, Math::max);
        }

        /** Answers, on the main thread, with status 0 and the best score so far (or null). */
        @Override
        public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
                GoogleApiClient apiClient, String leaderboardId, int span,
                int leaderboardCollection) {
            // span and leaderboardCollection are ignored, so one best score answers for every time
            // span and collection, while the service answers per span, such as daily or all-time.
            Long best = bestScores.get(leaderboardId);
            LeaderboardScore score = best == null ? null : () -> best;
            LoadPlayerScoreResult result = new LoadPlayerScoreResult() {
                @Override
                public Status getStatus() {
                    return new Status(0);
                }

                @Override
                public LeaderboardScore getScore() {
                    return score;
                }
            };
            return new PendingResult<LoadPlayerScoreResult>() {
                @Override
                public void setResultCallback(ResultCallback<? super LoadPlayerScoreResult> callback) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
                }
            };
        }
    };

    /** Signs the player out, ending the client's session; connect() fails until a new sign-in. */
    public static void signOut(GoogleApiClient apiClient) {
        signedOut = true;
        apiClient.disconnect();
    }

    /**
     * Stand-in only, for the host: the player chose an account on the Play Games sign-in screen.
     * The host calls it before it answers that screen with RESULT_OK; connect() signs in again.
     */
    public static void acceptSignIn() {
        signedOut = false;
    }

    /** Stand-in only, for the client: whether the player has signed out since the last sign-in. */
    public static boolean isSignedOut() {
        return signedOut;
    }

    /** An Intent for the Play Games app's settings screen. */
    public static Intent getSettingsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.SHOW_SETTINGS");
    }

    /** Stand-in only, for tests: the achievement ids unlocked so far in this process. */
    public static Set<String> getUnlockedAchievements() {
        return Collections.unmodifiableSet(unlockedAchievements);
    }
}
