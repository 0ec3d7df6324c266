/*
 * Connects each rules name to a Google Play Games leaderboard, resolved from a string resource,
 * and works in two directions. syncBestScores requests the player's leaderboard score and, in an
 * asynchronous callback, raises the local best score held by StorageUtils when the remote score is
 * higher. submitScore drops scores that fail isScoreEligible, tags the rest with a
 * score_moves_time string and submits them without waiting for a result. Both return early on a
 * null or disconnected client, and a rules name missing from their switches does nothing.
 */
package com.pritador.twentyfortyeight.util;

import android.content.Context;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.game.Rules;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class LeaderboardUtils {

    /**
     * Returns as soon as the request is queued. Any change to the stored high score happens later,
     * inside the callback that loadPlayerScore sets up.
     */
    public static void syncBestScores(final Context context,
            GoogleApiClient client, final Rules rules) {
        // Attempt to load the user's highest score from Google Play Games.
        if (!isClientConnected(client)) {
            return;
        }

        switch(rules.getName()) {
            case "2048": {
                loadPlayerScore(context, client, rules, R.string.leaderboard_standard);
                break;
            }
            case "243": {
                loadPlayerScore(context, client, rules, R.string.leaderboard_squares);
                break;
            }
            case "16384": {
                loadPlayerScore(context, client, rules, R.string.leaderboard_16384);
                break;
            }
            case "Fibonacci": {
                loadPlayerScore(context, client, rules, R.string.leaderboard_fibonacci);
                break;
            }
            case "144": {
                loadPlayerScore(context, client, rules, R.string.leaderboard_144);
                break;
            }
            case "Blitz": {
                loadPlayerScore(context, client, rules, R.string.leaderboard_blitz);
                break;
            }
            case "Hex": {
                loadPlayerScore(context, client, rules, R.string.leaderboard_hexium);
                break;
            }
        }
    }

    private static void loadPlayerScore(final Context context,
            GoogleApiClient client, final Rules rules, int leaderboardId) {
        String leaderboardIdString = context.getString(leaderboardId);
        // The request is asynchronous. context and rules are final so that the anonymous callback
        // can still use them after this method has returned.
        PendingResult<Leaderboards.LoadPlayerScoreResult> r = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client,
                leaderboardIdString, 2, 0);
        r.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                // Any status code other than 0 skips the sync and leaves the local best score
                // untouched, as does a null score below.
                if (result.getStatus().getStatusCode() == 0) {
                    // The load call was successful, so sync the high score.
                    long existingHighScore = StorageUtils
                            .getHighScore(context, rules.getName());
                    LeaderboardScore score = result.getScore();
                    if (score != null) {
                        long playerScore = score.getRawScore();
                        // The local value is only ever raised. A local 5000 with a remote 4200
                        // keeps 5000, while a local 3000 with a remote 4200 stores 4200.
                        if (existingHighScore < playerScore) {
                            StorageUtils.setHighScore(context, rules.getName(),
                                    playerScore);
                        }
                    }
                }
            }
        });
    }

    /**
     * The checks run in this order: connection, eligibility, then metadata and the leaderboard
     * switch. A name with no case here passes isScoreEligible, whose default is true, but matches
     * no case, so nothing is sent.
     */
    public static void submitScore(Context c, GoogleApiClient client,
            Rules rules, long score, int moves, long gameTime) {
        // Fire and forget the leaderboard score submission.
        if (!isClientConnected(client)) {
            return;
        }

        if (!isScoreEligible(rules, score, moves, gameTime)) {
            return;
        }

        String metadata = buildScoreDescription(score, moves, gameTime);

        switch(rules.getName()) {
            case "2048": {
                submitScoreToLeaderboard(c, client,
                        R.string.leaderboard_standard, score, metadata);
                break;
            }
            case "243": {
                submitScoreToLeaderboard(c, client,
                        R.string.leaderboard_squares, score, metadata);
                break;
            }
            case "16384": {
                submitScoreToLeaderboard(c, client,
                        R.string.leaderboard_16384, score, metadata);
                break;
            }
            case "Fibonacci": {
                submitScoreToLeaderboard(c, client,
                        R.string.leaderboard_fibonacci, score, metadata);
                break;
            }
            case "144": {
                submitScoreToLeaderboard(c, client,
                        R.string.leaderboard_144, score, metadata);
                break;
            }
            case "Blitz": {
                submitScoreToLeaderboard(c, client,
                        R.string.leaderboard_blitz, score, metadata);
                break;
            }
            case "Hex": {
                submitScoreToLeaderboard(c, client,
                        R.string.leaderboard_hexium, score, metadata);
                break;
            }
        }
    }

    private static boolean isScoreEligible(Rules rules, long score,
            int moves, long gameTime) {
        // Zero or negative moves or gameTime reject the score before any rules check runs.
        if (moves <= 0 || gameTime <= 0) {
            return false;
        }

        // Some rules require the score to divide evenly by 2 or 3. Under "243", a score of 10
        // gives 10 % 3 = 1 and is rejected, while 12 passes. "Fibonacci" and "144" accept any
        // score.
        switch (rules.getName()) {
            case "2048":       return isDivisible(score, 2);
            case "243":        return isDivisible(score, 3);
            case "16384":      return isDivisible(score, 2);
            case "Fibonacci":  return true;
            case "144":        return true;
            case "Blitz":      return isDivisible(score, 2);
            case "Hex":        return isDivisible(score, 3);
        }
        return true;
    }

    private static boolean isDivisible(long score, int factor) {
        return score % factor == 0;
    }

    /**
     * Joins score, moves and gameTime with underscores and keeps at most the first 64 characters.
     * For example, 1234, 56 and 78901 give "1234_56_78901", and a string of exactly 64 characters
     * comes back unchanged.
     */
    private static String buildScoreDescription(long score, int moves, long gameTime) {
        String scorePlusMetaData = score + "_" + moves + "_" + gameTime;
        return scorePlusMetaData.length() >= 64 ? scorePlusMetaData.substring(0, 64) : scorePlusMetaData;
    }

    private static void submitScoreToLeaderboard(Context c,
            GoogleApiClient client, int resId, long score, String metadata) {
        // The returned result is never read, so the caller learns nothing of whether the
        // submission succeeded.
        Games.Leaderboards.submitScore(client, c.getResources().getString(resId),
                score, metadata);
    }

    private static boolean isClientConnected(GoogleApiClient client) {
        // Null is tested first, so isConnected() is only called on a non-null client.
        return client != null && client.isConnected();
    }
}
