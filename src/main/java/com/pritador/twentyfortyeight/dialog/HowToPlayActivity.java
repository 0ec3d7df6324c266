/*
 * Hosts a playable demo board next to the written instructions for one game mode, which is chosen
 * by the Rules carried in the launching intent. onCreate applies the stored theme, fills the
 * title, subtitle and instruction texts from those rules, and wires a GameManager to a
 * GridTileLayout. The manager reports tile additions, shifts and merges through the Listener
 * methods, and the activity forwards them to the layout. Each resume clears the board and resets
 * the game, and each pause pauses the manager. Taps on the board make a random move that succeeds,
 * so no swipe handling is needed.
 */
package com.pritador.twentyfortyeight.dialog;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pritador.twentyfortyeight.GridTileLayout;
import com.pritador.twentyfortyeight.PlayGamesActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.game.Direction;
import com.pritador.twentyfortyeight.game.GameManager;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.pritador.twentyfortyeight.util.AchievementUtils;
import com.pritador.twentyfortyeight.util.ShareUtils;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.pritador.twentyfortyeight.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An activity that displays a set of instructions for how to play a given game
 * mode.
 */
public abstract class HowToPlayActivity extends PlayGamesActivity implements GameManager.Listener {

    /**
     * These subclasses inherit every behaviour unchanged; the mode shown still comes from the
     * intent's Rules, not from which subclass runs.
     */
    public static class HowToPlay2048Activity extends HowToPlayActivity {
    }

    public static class HowToPlay243Activity extends HowToPlayActivity {
    }

    public static class HowToPlay16384Activity extends HowToPlayActivity {
    }

    public static class HowToPlayBlitzActivity extends HowToPlayActivity {
    }

    public static class HowToPlayFibonacciActivity extends HowToPlayActivity {
    }

    public static class HowToPlay144Activity extends HowToPlayActivity {
    }

    public static class HowToPlayHexActivity extends HowToPlayActivity {
    }

    private Resources resources;
    private GameManager gameManager;
    private GridTileLayout gridLayout;
    /**
     * Written in onResume and read by onTileAdded, which uses it to turn off animation for tiles
     * created before the first resume finishes.
     */
    private boolean resumed;

    private AnalyticsHelper analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Precondition: the launching intent carries a Rules under this key, because every step of
        // setup below reads it.
        Rules rules = (Rules) getIntent().getSerializableExtra("extra_game_rules");
        boolean darkTheme = StorageUtils.isDarkThemeSelected(this);
        // The theme is set on both the application and the activity before super.onCreate, so the
        // views that setContentView inflates pick up the stored choice.
        getApplication().setTheme(darkTheme ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        // The activity takes the same theme as the application.
        setTheme(darkTheme ? R.style.AppTheme_Dark : R.style.AppTheme_Light);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instructions);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        resources = getResources();
        ((TextView) findViewById(R.id.title)).setText(rules.getName());
        TextView subtitleView = findViewById(R.id.subtitle);
        GradientDrawable gradientDrawable = (GradientDrawable) subtitleView.getBackground();
        if (rules.usesCustomMerge()) {
            // The colour is read from getTheme() after setTheme, so it follows the chosen theme.
            // The subtitle background must be a GradientDrawable for the cast above.
            gradientDrawable.setColor(ThemeUtils.getThemeAttributeValue(getTheme(),
                    R.attr.accentColorSecondary));
            subtitleView.setText(R.string.customizable);
        } else {
            gradientDrawable.setColor(ThemeUtils.getThemeAttributeValue(getTheme(),
                    R.attr.accentColor));
            subtitleView.setText(R.string.classic);
        }

        analytics = AnalyticsHelper.getInstance(getApplication());

        // Initialize the game manager.
        gameManager = new GameManager(rules, this, resources.getInteger(R.integer.max_undo_count));

        // Initialize the grid tile layout.
        gridLayout = findViewById(R.id.grid_view);
        // Taps replace swipes on the demo board; the detector keeps the rules to know which
        // directions it may try.
        gridLayout.setOnTouchListener(new OnSingleTapUpDetector(rules));
        // The layout must receive its rules and theme here, before onResume creates the first
        // tiles.
        gridLayout.setRules(rules, StorageUtils.isDarkThemeSelected(this));

        // Update the instructions text based on the current game mode.
        TextView mainInstructionsView = findViewById(R.id.main_instructions);
        TextView subInstructionsView = findViewById(R.id.sub_instructions);
        TextView additionalInstructionsView = findViewById(R.id.additional_instructions);
        // The switch matches the rules' display name exactly, case included. A mode whose name is
        // not one of these literals aborts creation with the exception below.
        switch (rules.getName()) {
            case "2048":
                mainInstructionsView.setText(R.string.instructions_2048_main);
                subInstructionsView.setText(R.string.instructions_2048_sub);
                break;
            case "243":
                mainInstructionsView.setText(R.string.instructions_243_main);
                subInstructionsView.setText(R.string.instructions_243_sub);
                break;
            case "16384":
                mainInstructionsView.setText(R.string.instructions_16384_main);
                subInstructionsView.setText(R.string.instructions_16384_sub);
                break;
            case "Blitz":
                mainInstructionsView.setText(R.string.instructions_blitz_main);
                subInstructionsView.setText(R.string.instructions_blitz_sub);
                break;
            case "Fibonacci":
                mainInstructionsView.setText(R.string.instructions_fibonacci_main);
                subInstructionsView.setText(R.string.instructions_fibonacci_sub);
                additionalInstructionsView.setText(R.string.instructions_fibonacci_additional);
                // Only the Fibonacci and 144 modes reveal the additional instructions; otherwise
                // the view keeps its state from the layout.
                additionalInstructionsView.setVisibility(View.VISIBLE);
                break;
            case "144":
                mainInstructionsView.setText(R.string.instructions_144_main);
                subInstructionsView.setText(R.string.instructions_144_sub);
                additionalInstructionsView.setText(R.string.instructions_144_additional);
                additionalInstructionsView.setVisibility(View.VISIBLE);
                break;
            case "Hex":
                mainInstructionsView.setText(R.string.instructions_hex_main);
                subInstructionsView.setText(R.string.instructions_hex_sub);
                break;
            default:
                throw new RuntimeException("invalid game name: " + rules.getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before the reset leaves the layout empty for the new game's tiles, so each
        // return to this screen starts a fresh demo.
        gridLayout.clearTiles();
        gameManager.reset();
        // During the first reset this flag is still false, so onTileAdded passes animate=false
        // for those tiles. Later resumes pass the manager's value through. The flag is never
        // cleared.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the reset in onResume: when the activity returns, the game is restarted, not
        // continued.
        gameManager.pause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_instructions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity instead of navigating to a parent, so the overridden
                // finish below can apply its transition.
                finish();
                return true;
            case R.id.menu_feedback:
                analytics.logEvent(Category.FEEDBACK, Action.SEND_FEEDBACK_CLICK);
                ShareUtils.sendFeedback(this, getWindow().getDecorView());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is overridden right after super.finish. It runs only on non-tablet
        // layouts, and only when the launcher set this extra, which defaults to false.
        if (!isTabletLayout() && getIntent().getBooleanExtra(
                "extra_override_pending_transition", false)) {
            overridePendingTransition(R.anim.app_out, R.anim.card_in);
        }
    }

    private boolean isTabletLayout() {
        // A boolean resource, so its value can differ by device configuration.
        return resources.getBoolean(R.bool.IsTablet);
    }

    /**
     * Required by PlayGamesActivity; the sign-in outcome does not change this screen.
     */
    @Override
    public void onSignInSucceeded() {
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onTileAdded(int value, int row, int column, boolean animate) {
        animate = resumed && animate;
        gridLayout.createTile(value, row, column, animate, null);
    }

    @Override
    public void onTileShifted(int fromRow, int fromColumn, int toRow, int toColumn) {
        gridLayout.shiftTile(fromRow, fromColumn, toRow, toColumn);
    }

    @Override
    public void onTilesMerged(List<Tile> mergingTiles, Tile newTile) {
        gridLayout.mergeTiles(mergingTiles, newTile);
    }

    @Override
    public void onGameStateChanged(long score, int numMoves, long gameTimeMillis, boolean delayed) {
        // Runs on every game state change, so any move in the demo calls the achievement unlock
        // with the API client from the base activity.
        AchievementUtils.unlockAchievement(this, getApiClient(), R.string.achievement_play2048);
    }

    /**
     * Score and time changes are ignored because the demo shows no score or clock.
     */
    @Override
    public void onScoreChanged(long oldScore, long newScore) {
    }

    @Override
    public void onTimeChanged(long elapsedTime, String formattedTime) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_MENU == keyCode && "LGE".equalsIgnoreCase(Build.BRAND)) {
            // On LG devices the menu key is consumed here and handled on key up.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_MENU == keyCode && "LGE".equalsIgnoreCase(Build.BRAND)) {
            // On LG devices the options menu is opened manually.
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Responsible for handling single tap gestures during game play.
     */
    private class OnSingleTapUpDetector implements View.OnTouchListener {
        private final GestureDetector gestureDetector;
        private final Rules rules;
        /**
         * A single Random is kept per detector and reused for every tap.
         */
        private final Random random = new Random();

        public OnSingleTapUpDetector(Rules rules) {
            this.rules = rules;
            gestureDetector = new GestureDetector(HowToPlayActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // onDown must return true; otherwise the detector receives no further events
                    // of the gesture, and onSingleTapUp never fires.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // The list is copied because directions are removed from it as they are tried.
                    List<Direction> directions = new ArrayList<Direction>(
                            OnSingleTapUpDetector.this.rules.getDirections());
                    // Randomly attempt to move in a direction until either the
                    // game is over or the move succeeded.
                    while (!directions.isEmpty() && !gameManager.isGameOver()) {
                        // Removing each drawn direction means each one is tried at most once per
                        // tap. For example, with four directions where only the last one drawn can
                        // move, the loop makes four tries; if none can move, the loop ends when
                        // the list is empty.
                        Direction randomMove = directions
                                .remove(OnSingleTapUpDetector.this.random.nextInt(directions.size()));
                        if (gameManager.move(randomMove)) {
                            break;
                        }
                    }
                    // Checked after the loop, so the toast appears both when this tap ended the
                    // game and when a tap lands on a board that was already finished.
                    if (gameManager.isGameOver()) {
                        Toast.makeText(HowToPlayActivity.this, R.string.game_over,
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Passes on the detector's result, which is true for the gestures handled above, so
            // the layout keeps receiving the touch stream.
            return gestureDetector.onTouchEvent(event);
        }
    }

}
