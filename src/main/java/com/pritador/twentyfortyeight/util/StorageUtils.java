/*
 * Persists game state and app-wide settings in Android SharedPreferences, using one preference
 * file per game mode plus one global file. Every per-game read and write first goes through
 * getGamePrefs, which turns a game tag into a file name via the gamePrefFiles table, so the same
 * keys (score, grid, moves, time) are kept apart for each mode. saveGame writes a whole snapshot
 * at once and the individual getters read it back, with the tile grid stored as a JSON string
 * through Gson. Global flags (timer visibility, share, rate, purchase, last version code) live in
 * a separate file, and the theme is read from the default preference file.
 */
package com.pritador.twentyfortyeight.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.game.Tile;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;

public final class StorageUtils {
    // Default values used when a preference is not set
    private static final boolean DEFAULT_GAME_IS_OVER = false;
    private static final boolean DEFAULT_USER_SHARED_APP = false;
    private static final boolean DEFAULT_USER_RATED_APP = false;
    private static final boolean DEFAULT_USER_MADE_PURCHASE = false;
    private static final boolean DEFAULT_GRID_DIRTY = false;
    private static final boolean DEFAULT_SHOW_TIMER = true;
    /**
     * Zero is what getLastInstalledVersionCode returns before setLastInstalledVersionCode has ever
     * run.
     */
    private static final int DEFAULT_LAST_INSTALLED_VERSION_CODE = 0;

    /**
     * The default is false, and saveGame is the only method here that writes this key, always as
     * true.
     */
    public static boolean isGameInProgress(Context context, String tag) {
        SharedPreferences prefs = StorageUtils.getGamePrefs(context, tag);
        return prefs.getBoolean("pref_game_in_progress", StorageUtils.DEFAULT_GAME_IS_OVER);
    }

    public static long getCurrentScore(Context context, String tag) {
        SharedPreferences prefs = StorageUtils.getGamePrefs(context, tag);
        return prefs.getLong("pref_current_score", 0);
    }

    /**
     * Decodes the JSON written by saveGame back into a two-dimensional Tile array; returns null
     * when no grid has been saved for this tag.
     */
    public static Tile[][] getTileGrid(Context context, String tag) {
        SharedPreferences prefs = StorageUtils.getGamePrefs(context, tag);
        String grid = prefs.getString("pref_tile_grid", null);
        return grid != null ? new Gson().fromJson(grid, Tile[][].class) : null;
    }

    public static long getHighScore(Context context, String tag) {
        SharedPreferences prefs = StorageUtils.getGamePrefs(context, tag);
        return prefs.getLong("pref_high_score", 0);
    }

    public static int getNumMoves(Context context, String tag) {
        SharedPreferences prefs = StorageUtils.getGamePrefs(context, tag);
        return prefs.getInt("pref_num_moves", 0);
    }

    public static long getGameTime(Context context, String tag) {
        SharedPreferences prefs = StorageUtils.getGamePrefs(context, tag);
        return prefs.getLong("pref_game_time", 0);
    }

    public static boolean isGameOver(Context context, String tag) {
        SharedPreferences prefs = StorageUtils.getGamePrefs(context, tag);
        return prefs.getBoolean("pref_game_is_over", StorageUtils.DEFAULT_GAME_IS_OVER);
    }

    /**
     * The high score goes through setHighScore as its own edit, and the other fields are then
     * written together in a second editor.
     */
    public static void saveGame(Context context, String tag, long highScore, long score, Tile[][] grid,
                                int numMoves, long gameTime, boolean isGameOver) {
        StorageUtils.setHighScore(context, tag, highScore);
        // Batching all fields in one editor makes them visible together in memory when apply runs;
        // apply then writes to disk in the background without reporting errors.
        StorageUtils.getGamePrefs(context, tag).edit()
                .putBoolean("pref_game_in_progress", true)
                .putLong("pref_current_score", score)
                .putString("pref_tile_grid", new Gson().toJson(grid))
                .putInt("pref_num_moves", numMoves)
                .putLong("pref_game_time", gameTime)
                .putBoolean("pref_game_is_over", isGameOver)
                .apply();
    }

    public static void setHighScore(Context context, String tag, long highScore) {
        StorageUtils.getGamePrefs(context, tag).edit()
                .putLong("pref_high_score", highScore)
                .apply();
    }

    public static void setShowTimer(Context context, boolean showTimer) {
        StorageUtils.getGlobalPrefs(context).edit()
                .putBoolean("pref_show_timer", showTimer)
                .apply();
    }

    public static boolean isShowTimer(Context context) {
        return StorageUtils.getGlobalPrefs(context).getBoolean("pref_show_timer", StorageUtils.DEFAULT_SHOW_TIMER);
    }

    /**
     * This single global file holds the settings that are not tied to a game mode, kept apart from
     * the per-game files.
     */
    public static SharedPreferences getGlobalPrefs(Context context) {
        return context.getSharedPreferences("key_global_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Maps each game tag to the name of its preference file, and is wrapped as unmodifiable so the
     * mapping cannot be changed after class load.
     */
    static final Map<String, String> gamePrefFiles;
    static {
        Map<String, String> map = new ArrayMap<>();
        map.put("2048", "pref_2048_rules");
        map.put("243", "pref_243_rules");
        map.put("16384", "pref_65536_rules");
        map.put("Blitz", "pref_blitz_rules");
        map.put("Fibonacci", "pref_fibonacci_rules");
        map.put("144", "pref_144_rules");
        map.put("Hex", "pref_hex_rules");
        gamePrefFiles = Collections.unmodifiableMap(map);
    }

    /**
     * A tag that is not one of the seven map keys makes get return null, and that null is passed
     * on as the file name.
     */
    public static SharedPreferences getGamePrefs(Context context, String tag) {
        String prefsFileName = gamePrefFiles.get(tag);
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    /**
     * Only ever stores true; no method in this class sets the flag back to false.
     */
    public static void setUserSharedApp(Context context) {
        StorageUtils.getGlobalPrefs(context).edit().putBoolean("pref_user_shared_app", true).apply();
    }

    /**
     * Like the share flag, this one is only ever stored as true.
     */
    public static void setUserRatedApp(Context context) {
        StorageUtils.getGlobalPrefs(context).edit().putBoolean("pref_user_rated_app", true).apply();
    }

    public static boolean isUserSharedApp(Context context) {
        return StorageUtils.getGlobalPrefs(context).getBoolean("pref_user_shared_app", StorageUtils.DEFAULT_USER_SHARED_APP);
    }

    public static boolean isUserRatedApp(Context context) {
        return StorageUtils.getGlobalPrefs(context).getBoolean("pref_user_rated_app", StorageUtils.DEFAULT_USER_RATED_APP);
    }

    public static int getLastInstalledVersionCode(Context context) {
        return StorageUtils.getGlobalPrefs(context).getInt("pref_last_installed_version_code", StorageUtils.DEFAULT_LAST_INSTALLED_VERSION_CODE);
    }

    public static void setLastInstalledVersionCode(Context context, int versionCode) {
        StorageUtils.getGlobalPrefs(context).edit().putInt("pref_last_installed_version_code", versionCode).apply();
    }

    /**
     * Reads the theme setting. An absent key reads as the default value (light), so only a stored
     * value that differs from the default counts as the dark theme.
     */
    public static boolean isDarkThemeSelected(Context context) {
        String prefKey = context.getString(R.string.theme_key);
        String defaultValue = context.getString(R.string.theme_default);
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey, defaultValue);
        return !value.equals(defaultValue);
    }

    /**
     * Per-game flag read from that game's file; false until setGameGridDirty stores a value.
     */
    public static boolean isGameGridDirty(Context context, String gameTag) {
        return getGamePrefs(context, gameTag).getBoolean("pref_game_grid_dirty", StorageUtils.DEFAULT_GRID_DIRTY);
    }

    public static void setGameGridDirty(Context context, String gameTag, boolean isDirty) {
        getGamePrefs(context, gameTag).edit().putBoolean("pref_game_grid_dirty", isDirty).apply();
    }

    public static boolean isUserMadePurchase(Context context) {
        return StorageUtils.getGlobalPrefs(context).getBoolean("pref_user_made_purchase", DEFAULT_USER_MADE_PURCHASE);
    }

    /**
     * Unlike the share and rate flags, this setter can store false as well as true.
     */
    public static void setUserMadePurchase(Context context, boolean userMadePurchase) {
        StorageUtils.getGlobalPrefs(context).edit().putBoolean("pref_user_made_purchase", userMadePurchase).apply();
    }
}
