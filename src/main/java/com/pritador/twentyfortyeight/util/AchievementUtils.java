/*
 * Unlocks Google Play Games achievements when a game event hits a fixed target: a move count, a
 * tile value, a set of tiles on the board, or a final score and move total, each compared with
 * hard-coded numbers per rules name. Every public method returns at once when the client is null
 * or not connected. The rules-specific methods switch on rules.getName(), so a name with no case
 * unlocks nothing. All unlocks go through unlockAchievement, which turns a string resource id into
 * the achievement id the Games API expects, while allTilesHaveValue and isClientConnected are
 * helpers shared by the checks.
 */
package com.pritador.twentyfortyeight.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.List;

public final class AchievementUtils {

    /**
     * Looks the achievement id up as a string resource and hands it to Games.Achievements.unlock.
     * It repeats the connection check, so a direct call with a null or disconnected client makes
     * no API call at all.
     */
    public static void unlockAchievement(Context c, GoogleApiClient client, int resId) {
        if (!isClientConnected(client)) {
            return;
        }
        Games.Achievements.unlock(client, c.getResources().getString(resId));
    }

    /**
     * Move counts are matched exactly, so only 1000, 5000 or 10000 moves unlock anything; 1004
     * moves unlock nothing.
     */
    public static void unlockMoveCountAchievements(Context c, GoogleApiClient client, int moveCount) {
        if (!isClientConnected(client)) {
            return;
        }
        if (moveCount == 1000) {
            unlockAchievement(c, client, R.string.achievement_score1000);
        } else if (moveCount == 5000) {
            unlockAchievement(c, client, R.string.achievement_score5000);
        } else if (moveCount == 10000) {
            unlockAchievement(c, client, R.string.achievement_score10000);
        }
    }

    /**
     * Matches one tile value against the targets listed for the current rules, and only an exact
     * match unlocks: in 2048 a value of 96 passes the >= 64 guard yet matches no branch. gameTime
     * is read only by the Blitz branch.
     */
    public static void unlockValueAchievements(Context c, GoogleApiClient client, Rules rules,
            int value, long gameTime) {
        if (!isClientConnected(client)) {
            return;
        }

        // Each case ends in break, so exactly one branch runs for a listed name and none runs for
        // any other name.
        switch (rules.getName()) {
            case "2048": {
                // The >= guard only skips the chain for small values, and the chain itself still
                // needs an exact match: 32 stops here, while 64 unlocks value64.
                if (value >= 64) {
                    if (value == 64) {
                        unlockAchievement(c, client, R.string.achievement_value64);
                    } else if (value == 128) {
                        unlockAchievement(c, client, R.string.achievement_value128);
                    } else if (value == 256) {
                        unlockAchievement(c, client, R.string.achievement_value256);
                    } else if (value == 512) {
                        unlockAchievement(c, client, R.string.achievement_value512);
                    } else if (value == 1024) {
                        unlockAchievement(c, client, R.string.achievement_value1024);
                    } else if (value == 2048) {
                        unlockAchievement(c, client, R.string.achievement_value2048);
                    } else if (value == 4096) {
                        unlockAchievement(c, client, R.string.achievement_value4096);
                    } else if (value == 8192) {
                        unlockAchievement(c, client, R.string.achievement_value8192);
                    }
                }
                break;
            }
            case "243": {
                if (value >= 27) {
                    if (value == 27) {
                        unlockAchievement(c, client, R.string.achievement_value27_squares);
                    } else if (value == 81) {
                        unlockAchievement(c, client, R.string.achievement_value81_squares);
                    } else if (value == 243) {
                        unlockAchievement(c, client, R.string.achievement_value243_squares);
                    } else if (value == 729) {
                        unlockAchievement(c, client, R.string.achievement_value729_squares);
                    }
                }
                break;
            }
            // These three ifs are independent rather than an else-if chain, so one value can
            // unlock two achievements. Value 5 gives 144 % 5 = 4, so it unlocks both value5 and
            // the non-factor one. Value 144 reaches only the third check because value < 144 is
            // false. A factor such as 9 (144 % 9 = 0) unlocks none of them.
            case "144": {
                if (value == 5) {
                    unlockAchievement(c, client, R.string.achievement_value5_144);
                }
                if (value < 144 && 144 % value != 0) {
                    unlockAchievement(c, client, R.string.achievement_value_non_factor_144);
                }
                if (value == 144) {
                    unlockAchievement(c, client, R.string.achievement_value144_144);
                }
                break;
            }
            case "Fibonacci": {
                if (value >= 233) {
                    if (value == 233) {
                        unlockAchievement(c, client, R.string.achievement_value233_fibonacci);
                    } else if (value == 377) {
                        unlockAchievement(c, client, R.string.achievement_value377_fibonacci);
                    } else if (value == 610) {
                        unlockAchievement(c, client, R.string.achievement_value610_fibonacci);
                    } else if (value == 987) {
                        unlockAchievement(c, client, R.string.achievement_value987_fibonacci);
                    } else if (value == 1597) {
                        unlockAchievement(c, client, R.string.achievement_value1597_fibonacci);
                    } else if (value == 2584) {
                        unlockAchievement(c, client, R.string.achievement_value2584_fibonacci);
                    } else if (value == 4181) {
                        unlockAchievement(c, client, R.string.achievement_value4181_fibonacci);
                    } else if (value == 6765) {
                        unlockAchievement(c, client, R.string.achievement_value6765_fibonacci);
                    } else if (value == 10946) {
                        unlockAchievement(c, client, R.string.achievement_value10946_fibonacci);
                    }
                }
                break;
            }
            case "16384": {
                if (value >= 16384) {
                    if (value == 16384) {
                        unlockAchievement(c, client, R.string.achievement_value16384_16384);
                    } else if (value == 32768) {
                        unlockAchievement(c, client, R.string.achievement_value32768_16384);
                    } else if (value == 65536) {
                        unlockAchievement(c, client, R.string.achievement_value65536_16384);
                    }
                }
                break;
            }
            case "Blitz": {
                // The limit is 15 * DateUtils.MINUTE_IN_MILLIS = 900000, so gameTime is read as
                // milliseconds and the bound is strict: a 2048 tile at 899999 ms unlocks, but one
                // at 900000 ms does not.
                if (value == 2048 && gameTime < 15 * DateUtils.MINUTE_IN_MILLIS) {
                    unlockAchievement(c, client, R.string.achievement_value2048_blitz);
                }
                break;
            }
            case "Hex": {
                if (value >= 192) {
                    if (value == 192) {
                        unlockAchievement(c, client, R.string.achievement_value192_hexium);
                    } else if (value == 384) {
                        unlockAchievement(c, client, R.string.achievement_value384_hexium);
                    } else if (value == 768) {
                        unlockAchievement(c, client, R.string.achievement_value768_hexium);
                    } else if (value == 1536) {
                        unlockAchievement(c, client, R.string.achievement_value1536_hexium);
                    } else if (value == 3072) {
                        unlockAchievement(c, client, R.string.achievement_value3072_hexium);
                    } else if (value == 6144) {
                        unlockAchievement(c, client, R.string.achievement_value6144_hexium);
                    } else if (value == 12288) {
                        unlockAchievement(c, client, R.string.achievement_value12288_hexium);
                    }
                }
                break;
            }
        }
    }

    /**
     * Unlocks achievements that are based on a specific board state.
     */
    public static void unlockTileAchievements(Context c, GoogleApiClient client, Rules rules,
            List<Tile> tiles) {
        if (!isClientConnected(client)) {
            return;
        }

        String name = rules.getName();
        // Each case first requires an exact tile count, so a board holding three 9s plus any other
        // tile does not unlock the 144 triple.
        switch (name) {
            case "144": {
                if (tiles.size() == 3 && allTilesHaveValue(tiles, 9)) {
                    unlockAchievement(c, client, R.string.achievement_max_triple);
                }
                break;
            }
            case "16384": {
                if (tiles.size() == 4) {
                    // Four tiles cannot all share two different values, so the else-if order
                    // changes no outcome. For example, four 16s fail the 2s check and unlock
                    // all_16s.
                    if (allTilesHaveValue(tiles, 2)) {
                        unlockAchievement(c, client, R.string.achievement_all_2s_16384);
                    } else if (allTilesHaveValue(tiles, 16)) {
                        unlockAchievement(c, client, R.string.achievement_all_16s_16384);
                    } else if (allTilesHaveValue(tiles, 64)) {
                        unlockAchievement(c, client, R.string.achievement_all_64s_16384);
                    }
                }
                break;
            }
        }
    }

    /**
     * Unlocks achievements that are specific to a single type of game rules.
     */
    public static void unlockRulesAchievements(Context c, GoogleApiClient client, Rules rules,
            long score, int moves) {
        if (!isClientConnected(client)) {
            return;
        }

        String name = rules.getName();
        switch (name) {
            case "Blitz": {
                // moves must equal exactly 1, so a Blitz game that ends after two moves unlocks
                // nothing here.
                if (moves == 1) {
                    unlockAchievement(c, client, R.string.achievement_one_move_game_blitz);
                }
                break;
            }
            case "2048": {
                // The comparison is inclusive, so a score of exactly 100 still qualifies.
                if (score <= 100) {
                    unlockAchievement(c, client, R.string.achievement_quick_move_2048);
                }
                break;
            }
        }
    }

    /**
     * @return whether all tiles in the list have the {@code targetValue}.
     */
    private static boolean allTilesHaveValue(List<Tile> tiles, int targetValue) {
        int count = tiles.size();
        for (int i = 0; i < count; i++) {
            if (tiles.get(i).getValue() != targetValue) {
                return false;
            }
        }
        return true;
    }

    /**
     * The null test comes first and && short-circuits, so isConnected() is never called on a null
     * client.
     */
    private static boolean isClientConnected(GoogleApiClient client) {
        return client != null && client.isConnected();
    }
}
