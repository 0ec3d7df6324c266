/*
 * Hosts one GameFragment for the Rules passed in the intent, applies the stored light or dark
 * theme, and titles the action bar with the rules name. Its menu leads to achievements,
 * leaderboards, settings and feedback, and the Play Games screens ask for sign-in first when the
 * player is not signed in. After the first successful sign-in it syncs best scores once. Key-up
 * events go to the fragment. If the theme setting changed while the activity was stopped, it
 * recreates itself shortly after resuming. The nested empty subclasses give each game variant its
 * own activity class with the same behaviour.
 */
package com.pritador.twentyfortyeight;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.dialog.SignInDialogFragment;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.settings.SettingsActivity;
import com.pritador.twentyfortyeight.util.LeaderboardUtils;
import com.pritador.twentyfortyeight.util.ShareUtils;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.google.android.gms.games.Games;

/**
 * Also acts as the SignInDialogFragment callback, so a sign-in requested from that dialog is
 * started here.
 */
public abstract class GameActivity extends PlayGamesActivity implements SignInDialogFragment.Callbacks {

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; only the
     * delayed recreate in onPostResume uses it.
     */
    private final Handler handler = new Handler();

    private Rules rules;

    /**
     * Set in onRestart when the stored theme differs from the one in use, and cleared in
     * onPostResume once the recreate is posted.
     */
    private boolean recreatePending;
    /**
     * Limits the cloud best-score sync to one per activity; it is written to the saved state so a
     * recreated activity does not sync again.
     */
    private boolean alreadyLoadedFromCloud;
    /**
     * The theme applied in onCreate; onRestart compares it with the stored choice to detect a
     * change.
     */
    private boolean nightMode;

    private AnalyticsHelper analyticsHelper;

    public GameActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without rules there is nothing to show, so the activity closes and skips the rest of
        // setup; the framework still needs super.onCreate.
        rules = (Rules) getIntent().getSerializableExtra("extra_game_rules");
        if (rules == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // The theme is set on both the application and the activity before super.onCreate, so
        // every view inflated from then on uses it.
        nightMode = StorageUtils.isDarkThemeSelected(this);
        getApplication().setTheme(nightMode ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        setTheme(nightMode ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);
        log("onCreate()");

        analyticsHelper = AnalyticsHelper.getInstance(getApplication());

        // Only on first creation is the fragment added; after a recreate the fragment manager
        // restores the existing "tag_game_fragment", and adding it again would stack a second
        // game.
        if (savedInstanceState == null) {
            boolean forceNewGame = getIntent().getBooleanExtra("extra_force_new_game", false);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    GameFragment.newInstance(rules.getName(), forceNewGame), "tag_game_fragment").commit();
        } else {
            alreadyLoadedFromCloud = savedInstanceState.getBoolean("state_already_loaded_from_cloud", false);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(rules.getName());
            // Only these two rule names get a subtitle; every other variant shows just its name.
            if (rules.getName().equals("Fibonacci")) {
                actionBar.setSubtitle(R.string.game_subtitle_fibonacci);
            } else if (rules.getName().equals("144")) {
                actionBar.setSubtitle(R.string.game_subtitle_144);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_already_loaded_from_cloud", alreadyLoadedFromCloud);
        outState.putBoolean("state_is_night_mode", nightMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_game, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the activity, and the finish() override plays the exit
            // animation.
            case android.R.id.home:
                finish();
                return true;
            case R.id.achievements:
                openAchievements();
                return true;
            case R.id.leaderboards:
                openLeaderboards();
                return true;
            case R.id.settings:
                openSettings();
                return true;
            case R.id.send_feedback:
                analyticsHelper.logEvent(Category.FEEDBACK, Action.SEND_FEEDBACK_CLICK);
                ShareUtils.sendFeedback(this, getWindow().getDecorView());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openAchievements() {
        // When signed out, the sign-in dialog is shown instead; if the player confirms,
        // onSignInRequested starts sign-in, and the screen must then be opened again from the
        // menu.
        if (isSignedIn()) {
            analyticsHelper.logEvent(Category.PLAY_GAMES, Action.OPEN_ACHIEVEMENTS_SCREEN);
            startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 19610);
        } else {
            SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "tag_sign_in");
        }
    }

    private void openLeaderboards() {
        if (isSignedIn()) {
            analyticsHelper.logEvent(Category.PLAY_GAMES, Action.OPEN_LEADERBOARDS_SCREEN);
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 19611);
        } else {
            SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "tag_sign_in");
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Passed along with an enter animation that is applied right after startActivityForResult.
        intent.putExtra("extra_override_pending_transition", true);
        startActivityForResult(intent, 19612);
        overridePendingTransition(R.anim.fade_scale_in, R.anim.fade_out);
    }

    @Override
    public void onSignInSucceeded() {
        // Only the first successful sign-in syncs; a later reconnect in the same activity, or
        // after a recreate, skips it.
        if (!alreadyLoadedFromCloud) {
            LeaderboardUtils.syncBestScores(this, getApiClient(), rules);
            alreadyLoadedFromCloud = true;
        }
    }

    @Override
    public void onSignInFailed() {
        // Do nothing.
    }

    @Override
    public void onSignInRequested() {
        signIn();
    }

    @Override
    public void finish() {
        // The transition is set after super.finish so it replaces the default exit animation.
        super.finish();
        overridePendingTransition(R.anim.app_out, R.anim.card_in);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices whose brand matches this string the menu key press is consumed here, and the
        // matching key-up opens the options menu instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }
        // Any other key goes to the game fragment; if the fragment is missing or declines the key,
        // the default handling runs.
        GameFragment f = (GameFragment) getSupportFragmentManager().findFragmentByTag("tag_game_fragment");
        if (f == null || !f.handleKeyCode(keyCode)) {
            return super.onKeyUp(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    protected void onRestart() {
        log("onRestart()");
        super.onRestart();
        // Read again on each restart, because the settings screen opened from here can change the
        // theme while this activity is stopped.
        boolean tempNightMode = StorageUtils.isDarkThemeSelected(this);
        if (nightMode != tempNightMode) {
            // The night mode setting changed while this activity was in the
            // background; recreate it once it has resumed.
            nightMode = tempNightMode;
            recreatePending = true;
        }
    }

    @Override
    protected void onPostResume() {
        log("onPostResume()");
        super.onPostResume();
        if (recreatePending) {
            // Recreate after a short delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("recreate()");
                    recreate();
                }
            }, 500);
            // Cleared right after posting, so later resumes do not schedule another recreate.
            recreatePending = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log("onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onStart() {
        log("onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        log("onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        log("onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        log("onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
    }

    private static void log(String message) {
    }

    /**
     * Each variant activity inherits everything; which game is played comes only from the Rules
     * extra in the launching intent.
     */
    public static class Game2048Activity extends GameActivity {
    }

    public static class GameBlitzActivity extends GameActivity {
    }

    public static class Game16384Activity extends GameActivity {
    }

    public static class Game243Activity extends GameActivity {
    }

    public static class Game144Activity extends GameActivity {
    }

    public static class GameFibonacciActivity extends GameActivity {
    }

    public static class GameHexActivity extends GameActivity {
    }
}
