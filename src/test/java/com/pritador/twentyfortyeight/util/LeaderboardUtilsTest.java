/*
 * Checks which scores LeaderboardUtils submits and how syncBestScores changes the locally stored
 * high score. Every board's best is read through best, which loads the current player's score from
 * Games and idles the looper to deliver the callback. submitScore calls use scores above the
 * current best, so a change in best shows acceptance. The signed-in client comes from
 * AchievementUtilsTest.signedInClient.
 */
package com.pritador.twentyfortyeight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.pritador.twentyfortyeight.game.Rules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LeaderboardUtils' rules, seen through the best scores the Games stand-in keeps for the whole
 * run: each submission is set above the best so far, so it shows exactly when it was accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyEligibleScoresAreSubmittedToTheirBoard() {
        GoogleApiClient client = AchievementUtilsTest.signedInClient(app);
        // Game, its leaderboard, and the divisor its scores must have.
        String[][] games = {
                {"2048", "leaderboard_standard", "2"}, {"16384", "leaderboard_16384", "2"},
                {"Blitz", "leaderboard_blitz", "2"}, {"243", "leaderboard_squares", "3"},
                {"Hex", "leaderboard_hexium", "3"}, {"Fibonacci", "leaderboard_fibonacci", "1"},
                {"144", "leaderboard_144", "1"}};
        for (String[] game : games) {
            Rules rules = Rules.fromName(game[0]);
            int divisor = Integer.parseInt(game[2]);
            // Rounds up to the next multiple of 6 above the best: a best of 20 gives (3 + 1) * 6 =
            // 24, and 0 gives 6, so base + 1 to base + 3 are always above it.
            long base = (best(game[1]) / 6 + 1) * 6;
            // base + 1 is odd and no multiple of 3, base + 2 even, base + 3 a multiple of 3.
            for (int k = 1; k <= 3; k++) {
                long before = best(game[1]);
                // The trailing 10 and 1000 are nonzero, so only the score decides; the calls below
                // with a 0 in either place show that both must be positive.
                LeaderboardUtils.submitScore(app, client, rules, base + k, 10, 1000);
                // Accepted only when k divides by the game's divisor. With base 24, divisor 2
                // accepts 26 only, divisor 3 accepts 27 only, and divisor 1 accepts all three;
                // otherwise best stays at before.
                assertEquals(game[0] + " score " + (base + k),
                        k % divisor == 0 ? base + k : before, best(game[1]));
            }
        }
        // No moves, no time, or no connected client: nothing is submitted.
        long score = (best("leaderboard_standard") / 6 + 1) * 6;
        LeaderboardUtils.submitScore(app, client, Rules.fromName("2048"), score, 0, 1000);
        LeaderboardUtils.submitScore(app, client, Rules.fromName("2048"), score, 10, 0);
        LeaderboardUtils.submitScore(app, null, Rules.fromName("2048"), score, 10, 1000);
        LeaderboardUtils.submitScore(app, new GoogleApiClient.Builder(app, null, null).build(),
                Rules.fromName("2048"), score, 10, 1000);
        // The score is above the best, so the best staying below it proves that none of the four
        // calls reached the board.
        assertTrue(best("leaderboard_standard") < score);
    }

    @Test
    public void syncRaisesALowerLocalBestOnly() {
        GoogleApiClient client = AchievementUtilsTest.signedInClient(app);
        // Submitting one above the current best makes sure the board holds a score even on a fresh
        // run; board then reads it back.
        Games.Leaderboards.submitScore(client, "leaderboard_fibonacci", best("leaderboard_fibonacci") + 1, "");
        long board = best("leaderboard_fibonacci");

        // A local best above the board is kept as it is. The idle lets the asynchronous load
        // result arrive before the check.
        StorageUtils.setHighScore(app, "Fibonacci", board + 5);
        LeaderboardUtils.syncBestScores(app, client, Rules.fromName("Fibonacci"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(board + 5, StorageUtils.getHighScore(app, "Fibonacci"));

        // A local best below the board is raised to the board's value.
        StorageUtils.setHighScore(app, "Fibonacci", board - 1);
        LeaderboardUtils.syncBestScores(app, client, Rules.fromName("Fibonacci"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(board, StorageUtils.getHighScore(app, "Fibonacci"));
    }

    /** The best score the stand-in holds for a leaderboard, 0 if none. */
    public static long best(String leaderboardId) {
        // A one-slot array lets the anonymous callback write the result; the idle delivers it
        // before returning, and it stays 0 when getScore is null.
        final long[] best = {0};
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(null, leaderboardId, 2, 0)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                        if (result.getScore() != null) {
                            best[0] = result.getScore().getRawScore();
                        }
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return best[0];
    }
}
