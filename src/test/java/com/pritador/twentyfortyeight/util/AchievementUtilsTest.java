/*
 * Checks which achievement ids each AchievementUtils method unlocks for given games and values.
 * signIn makes a connected client before each test. unlocked runs one call and returns the ids
 * that Games.getUnlockedAchievements gained during it, which isolates a case from earlier unlocks.
 * Expected ids are built with ids or none and compared as sets, so order does not matter.
 * signedInClient is package-visible, and LeaderboardUtilsTest also uses it.
 */
package com.pritador.twentyfortyeight.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AchievementUtils' branches, seen through the ids the Games stand-in records. The stand-in keeps
 * its ids for the whole run, so each case looks only at the ids its own call adds, and every
 * "unlocks nothing" case comes before the case that unlocks the same id.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before every test by signIn, so no case reuses an earlier client.
     */
    private GoogleApiClient client;

    @Before
    public void signIn() {
        client = signedInClient(app);
    }

    @Test
    public void moveCountsUnlockOnlyAtExactMarks() {
        // 1004 is not a mark and unlocks nothing; 5000 is one and unlocks achievement_score5000
        // only.
        assertEquals(none(), unlocked(() -> AchievementUtils.unlockMoveCountAchievements(app, client, 1004)));
        assertEquals(ids("achievement_score5000"),
                unlocked(() -> AchievementUtils.unlockMoveCountAchievements(app, client, 5000)));
    }

    @Test
    public void valuesUnlockPerGame() {
        // Each game has its own value achievement, so the same call names a different id per game,
        // and a low 2048 value of 100 unlocks none.
        assertEquals(none(), unlocked(() -> value("2048", 100, 0)));
        assertEquals(ids("achievement_value8192"), unlocked(() -> value("2048", 8192, 0)));
        assertEquals(ids("achievement_value729_squares"), unlocked(() -> value("243", 729, 0)));
        assertEquals(ids("achievement_value10946_fibonacci"), unlocked(() -> value("Fibonacci", 10946, 0)));
        assertEquals(ids("achievement_value65536_16384"), unlocked(() -> value("16384", 65536, 0)));
        assertEquals(ids("achievement_value12288_hexium"), unlocked(() -> value("Hex", 12288, 0)));
        // 144: a factor of 144 unlocks nothing, 5 unlocks both its own and the non-factor one.
        assertEquals(none(), unlocked(() -> value("144", 12, 0)));
        assertEquals(ids("achievement_value5_144", "achievement_value_non_factor_144"),
                unlocked(() -> value("144", 5, 0)));
        assertEquals(ids("achievement_value144_144"), unlocked(() -> value("144", 144, 0)));
        // Blitz: 2048 counts only under 15 minutes of play.
        assertEquals(none(), unlocked(() -> value("Blitz", 2048, 900_000)));
        assertEquals(ids("achievement_value2048_blitz"), unlocked(() -> value("Blitz", 2048, 899_999)));
    }

    @Test
    public void mergedTilesAndGameEndsUnlockTheirOwn() {
        // Three 16 tiles unlock nothing and four unlock all_16s; for 144, three 9 tiles unlock
        // max_triple.
        assertEquals(none(), unlocked(() -> AchievementUtils.unlockTileAchievements(app, client,
                Rules.fromName("16384"), tiles(16, 16, 16))));
        assertEquals(ids("achievement_all_16s_16384"), unlocked(() -> AchievementUtils
                .unlockTileAchievements(app, client, Rules.fromName("16384"), tiles(16, 16, 16, 16))));
        assertEquals(ids("achievement_max_triple"), unlocked(() -> AchievementUtils
                .unlockTileAchievements(app, client, Rules.fromName("144"), tiles(9, 9, 9))));

        // For Blitz only the last number matters here: 2 unlocks nothing and 1 unlocks
        // one_move_game. For 2048, 100 unlocks quick_move and 101 does not.
        assertEquals(none(), unlocked(() -> AchievementUtils.unlockRulesAchievements(app, client,
                Rules.fromName("Blitz"), 5000, 2)));
        assertEquals(ids("achievement_one_move_game_blitz"), unlocked(() -> AchievementUtils
                .unlockRulesAchievements(app, client, Rules.fromName("Blitz"), 5000, 1)));
        assertEquals(none(), unlocked(() -> AchievementUtils.unlockRulesAchievements(app, client,
                Rules.fromName("2048"), 101, 20)));
        assertEquals(ids("achievement_quick_move_2048"), unlocked(() -> AchievementUtils
                .unlockRulesAchievements(app, client, Rules.fromName("2048"), 100, 20)));
    }

    @Test
    public void nothingUnlocksWithoutAConnectedClient() {
        // A client built with null callbacks and never connected is the signed-out case, and null
        // is the no-client case; each loop turn runs all four methods and expects no new id.
        GoogleApiClient signedOut = new GoogleApiClient.Builder(app, null, null).build();
        for (GoogleApiClient c : Arrays.asList(null, signedOut)) {
            assertEquals(none(), unlocked(() -> {
                AchievementUtils.unlockMoveCountAchievements(app, c, 10000);
                AchievementUtils.unlockValueAchievements(app, c, Rules.fromName("2048"), 4096, 0);
                AchievementUtils.unlockTileAchievements(app, c, Rules.fromName("16384"), tiles(64, 64, 64, 64));
                AchievementUtils.unlockRulesAchievements(app, c, Rules.fromName("Blitz"), 0, 1);
            }));
        }
    }

    /** A client signed in through the stand-in. */
    static GoogleApiClient signedInClient(Application app) {
        // The callbacks are empty; connect followed by idle runs the queued connection work, so
        // the client is connected when it is returned.
        GoogleApiClient client = new GoogleApiClient.Builder(app, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        }, null).build();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    private void value(String game, int value, long gameTime) {
        AchievementUtils.unlockValueAchievements(app, client, Rules.fromName(game), value, gameTime);
    }

    private static Set<String> unlocked(Runnable call) {
        // The copy is needed because the live set grows during the call; removeAll then leaves
        // only the newly added ids.
        Set<String> before = new HashSet<>(Games.getUnlockedAchievements());
        call.run();
        Set<String> added = new HashSet<>(Games.getUnlockedAchievements());
        added.removeAll(before);
        return added;
    }

    private static List<Tile> tiles(int... values) {
        Tile[] tiles = new Tile[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the values matter to these checks; each tile takes its index as its second
            // argument, so no two tiles share that argument.
            tiles[i] = new Tile(0, i, values[i]);
        }
        return Arrays.asList(tiles);
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static Set<String> none() {
        return Collections.emptySet();
    }
}
