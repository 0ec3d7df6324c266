/*
 * Shows and drives one game of the Rules named in its arguments, with a GameManager that either
 * restores the stored game or starts fresh. Swipes, classified by the angle of the fling, and
 * D-pad keys become moves. As GameManager.Listener it mirrors tile, score and time events on the
 * GridTileLayout and the text views. The order of lifecycle calls matters: onCreateView builds the
 * manager, onResume restores the elapsed time or resets the board and starts watching the
 * high-score preference, and onPause pauses the game and saves it. Play Games calls cast the host
 * to PlayGamesActivity, so the fragment must live in one.
 */
package com.pritador.twentyfortyeight;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.dialog.GameOverDialogFragment;
import com.pritador.twentyfortyeight.dialog.NewGameDialogFragment;
import com.pritador.twentyfortyeight.game.Direction;
import com.pritador.twentyfortyeight.game.GameManager;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.pritador.twentyfortyeight.util.AchievementUtils;
import com.pritador.twentyfortyeight.util.LeaderboardUtils;
import com.pritador.twentyfortyeight.util.ShareUtils;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.pritador.twentyfortyeight.util.TimeUtils;
import com.pritador.twentyfortyeight.util.TraceCompat;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class GameFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, GameOverDialogFragment.Callbacks, NewGameDialogFragment.Callbacks, GameManager.Listener {

    private Rules rules;

    private GameManager gameManager;

    /**
     * Read from the integer resource max_undo_count and passed to both GameManager constructors.
     */
    private int msPerBeat;
    /**
     * The best score shown on screen. It is loaded in each onResume, raised by onScoreChanged,
     * refreshed by preference changes and written by saveGame.
     */
    private long highScore;

    @BindView(R.id.grid_layout)
    GridTileLayout mLayout;
    @BindView(R.id.current_time)
    TextView mCurrentTimeView;
    @BindView(R.id.current_score)
    TextView mCurrentScoreView;
    @BindView(R.id.high_score)
    TextView mHighScoreView;

    private Unbinder unbinder;

    /**
     * Taken from the arguments only on first creation, and cleared at the end of the first
     * onResume so that later resumes restore the stored game.
     */
    private boolean forceNewGame;
    /**
     * Whether a change to the grid has already been recorded in storage; it is kept in the saved
     * state so a recreated fragment does not record it again.
     */
    private boolean gridDirty;

    private AnalyticsHelper analyticsHelper;

    public static GameFragment newInstance(String rulesName, boolean forceNewGame) {
        GameFragment f = new GameFragment();
        Bundle args = new Bundle();
        args.putString("key_game_variant_name", rulesName);
        args.putBoolean("key_force_new_game", forceNewGame);
        // The argument keys must match the ones read back in onCreate(Bundle).
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's menu callbacks are never called.
        setHasOptionsMenu(true);

        msPerBeat = getResources().getInteger(R.integer.max_undo_count);
        rules = Rules.fromName(getArguments().getString("key_game_variant_name"));

        // After a recreate, forceNewGame stays false, so the game already stored is restored
        // rather than replaced again.
        if (savedInstanceState == null) {
            forceNewGame = getArguments().getBoolean("key_force_new_game", false);
        } else {
            // The flag is recorded on first creation and restored only from the saved state.
            gridDirty = savedInstanceState.getBoolean("state_game_grid_dirty");
        }
        analyticsHelper = AnalyticsHelper.getInstance(getActivity().getApplication());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_game_grid_dirty", gridDirty);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);
        // Every touch on the root view goes through the gesture detector, which turns flings into
        // moves.
        view.setOnTouchListener(new OnSwipeTouchListener());
        unbinder = ButterKnife.bind(this, view);
        // Needs the bound mLayout, so it must come after ButterKnife.bind.
        mLayout.setRules(rules, StorageUtils.isDarkThemeSelected(getActivity()));
        setUpGameManager();
        return view;
    }

    private void setUpGameManager() {
        // Set up the GameManager and its grid.
        FragmentActivity activity = getActivity();
        String rulesName = rules.getName();
        // A saved game is restored unless a new game was forced; onResume() checks the same condition to
        // choose between resuming and resetting.
        if (StorageUtils.isGameInProgress(activity, rulesName) && !forceNewGame) {
            // Rebuilds the manager from the stored grid, score, move count and game-over flag for
            // this rules name.
            gameManager = new GameManager(rules, this, msPerBeat,
                    StorageUtils.getTileGrid(activity, rulesName),
                    StorageUtils.getCurrentScore(activity, rulesName),
                    StorageUtils.getNumMoves(activity, rulesName),
                    StorageUtils.isGameOver(activity, rulesName));
        } else {
            // Starts from a fresh manager; onResume checks the same condition and then calls
            // resetGame to clear and reset the board.
            gameManager = new GameManager(rules, this, msPerBeat);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause(), so high-score changes are followed only while
        // the fragment is in this state.
        StorageUtils.getGamePrefs(getActivity(), rules.getName()).registerOnSharedPreferenceChangeListener(this);
        setTimeVisible(StorageUtils.isShowTimer(getActivity()));
        // Reloaded on every resume, because the stored high score may have changed while the
        // fragment was paused.
        highScore = StorageUtils.getHighScore(getActivity(), rules.getName());
        mHighScoreView.setText(String.valueOf(highScore));
        mCurrentScoreView.setText(String.valueOf(gameManager.getScore()));
        if (StorageUtils.isGameInProgress(getActivity(), rules.getName()) && !forceNewGame) {
            // Restores the stored elapsed time, so the timer continues from where the last onPause
            // saved it.
            long accumulatedMillis = StorageUtils.getGameTime(getActivity(), rules.getName());
            gameManager.setAccumulatedMillis(accumulatedMillis);
            if (gameManager.isGameOver()) {
                setTimeText(TimeUtils.formatDuration(accumulatedMillis));
                // If the game-over dialog is already showing, for example restored by the fragment
                // manager after a recreate, a second one is not added.
                if (getFragmentManager().findFragmentByTag("tag_game_over_dialog") == null) {
                    // Passing delayed=true only shows the dialog; the score is not submitted
                    // again.
                    onGameStateChanged(gameManager.getScore(), gameManager.getMoveCount(), accumulatedMillis, true);
                }
            } else {
                gameManager.resume();
            }
        } else {
            // Runs while forceNewGame may still be true, so during a forced new game onTileAdded
            // creates the first tiles without fading them in.
            resetGame();
        }
        forceNewGame = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        StorageUtils.getGamePrefs(getActivity(), rules.getName()).unregisterOnSharedPreferenceChangeListener(this);
        // The manager is paused before the snapshot, so the state saved is the state after
        // pausing.
        gameManager.pause();
        saveGame();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void setTimeVisible(boolean visible) {
        // We use the INVISIBLE flag so that the TextView still takes up space in the layout.
        mCurrentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void saveGame() {
        long score = gameManager.getScore();
        Tile[][] grid = gameManager.getGrid();
        int moveCount = gameManager.getMoveCount();
        long gameTime = gameManager.getGameTimeMillis();
        boolean isGameOver = gameManager.isGameOver();
        // The high score is stored with the game, so a high score raised during play is persisted
        // here.
        StorageUtils.saveGame(getActivity(), rules.getName(), highScore,
                score, grid, moveCount, gameTime, isGameOver);
    }

    private void resetGame() {
        // Resetting counts as a grid change, the same as a move.
        markGridDirty();
        mLayout.clearTiles();
        setTimeText(getString(R.string.initial_time));
        mCurrentScoreView.setText(R.string.initial_score);
        gameManager.reset();
    }

    @Override
    public void onTimeChanged(long elapsedTime, String formattedTime) {
        setTimeText(formattedTime);
    }

    private void setTimeText(String timeText) {
        // The views are nulled when onDestroyView unbinds them, so time updates that arrive
        // afterwards are ignored.
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(timeText);
        }
    }

    @Override
    public void onScoreChanged(long previousScore, long score) {
        mCurrentScoreView.setText(String.valueOf(score));
        // For example, with highScore 500 a new score of 520 raises highScore and its view to 520;
        // a score of 480 changes only the current score view.
        if (score > highScore) {
            highScore = score;
            mHighScoreView.setText(String.valueOf(score));
        }
    }

    @Override
    public void onTileShifted(int fromRow, int fromColumn, int toRow, int toColumn) {
        // Each listener callback is wrapped in a trace section named after the action, for
        // profiling.
        TraceCompat.beginSection(GameFragment.class, "onShiftTile");
        mLayout.shiftTile(fromRow, fromColumn, toRow, toColumn);
        TraceCompat.endSection();
    }

    @Override
    public void onTilesMerged(List<Tile> fromTiles, Tile toTile) {
        TraceCompat.beginSection(GameFragment.class, "onMergeTiles");
        mLayout.mergeTiles(fromTiles, toTile);
        GoogleApiClient apiClient = ((PlayGamesActivity) getActivity()).getApiClient();
        // Value achievements use the new tile's value and the game time so far; tile achievements
        // are checked against the tiles that were merged.
        AchievementUtils.unlockValueAchievements(getActivity(), apiClient, rules, toTile.getValue(), gameManager.getGameTimeMillis());
        AchievementUtils.unlockTileAchievements(getActivity(), apiClient, rules, fromTiles);
        TraceCompat.endSection();
    }

    @Override
    public void onTileAdded(int value, int row, int column, boolean fadeIn) {
        TraceCompat.beginSection(GameFragment.class, "onCreateTile");
        // Fade-in is suppressed while a forced new game is being set up, even when the manager
        // asks for it.
        mLayout.createTile(value, row, column, !forceNewGame && fadeIn, null);
        TraceCompat.endSection();
    }

    @Override
    public void onGameStateChanged(long score, int moveCount, long elapsedTimeMillis, boolean delayed) {
        // delayed=true only shows the game-over dialog. Otherwise the finished game is reported:
        // score to the leaderboard, rule achievements and an analytics event.
        if (delayed) {
            GameOverDialogFragment.newInstance(this, rules.getName(),
                    score, highScore, moveCount, elapsedTimeMillis)
                    .show(getFragmentManager(), "tag_game_over_dialog");
        } else {
            PlayGamesActivity activity = (PlayGamesActivity) getActivity();
            GoogleApiClient apiClient = activity.getApiClient();
            LeaderboardUtils.submitScore(activity, apiClient, rules, score, moveCount, elapsedTimeMillis);
            AchievementUtils.unlockRulesAchievements(activity, apiClient, rules, score, moveCount);
            analyticsHelper.logEvent(Category.GENERAL, Action.GAME_OVER);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_game, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem displayTimerItem = menu.findItem(R.id.display_timer);
        displayTimerItem.setChecked(StorageUtils.isShowTimer(getActivity()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_game:
                // A finished game is replaced at once; an unfinished one needs confirmation
                // through the dialog, whose callback also ends in resetGame.
                if (gameManager.isGameOver()) {
                    // The game has already ended, so start a new one without asking.
                    onNewGameConfirmed(rules);
                } else {
                    NewGameDialogFragment.newInstanceWithTarget(this,
                            rules, R.string.new_game_dialog_message)
                            .show(getFragmentManager(), "tag_new_game_dialog");
                }
                return true;
            case R.id.share_screenshot:
                // Check for storage permission.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            1);
                } else {
                    shareScreenshot();
                }
                return true;
            case R.id.display_timer:
                // The new state is the opposite of the current check mark, and it is stored and
                // applied to the timer view at once.
                boolean showTimer = !item.isChecked();
                item.setChecked(showTimer);
                StorageUtils.setShowTimer(getActivity(), showTimer);
                setTimeVisible(showTimer);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and the screenshot is shared once if the write
        // permission is among the grants; if it was denied, nothing happens.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    shareScreenshot();
                    break;
                }
            }
        }
    }

    private void shareScreenshot() {
        View rootView = getActivity().getWindow().getDecorView();
        // The time spent taking the screenshot is measured with the elapsed-realtime clock and
        // reported with the share event.
        long startTime = SystemClock.elapsedRealtime();
        Uri uri = ShareUtils.takeScreenshot(getActivity(), rootView, rules.getName());
        long screenshotTime = SystemClock.elapsedRealtime() - startTime;
        // A null uri means no screenshot was taken, so an error event and a toast replace the
        // share.
        if (uri == null) {
            analyticsHelper.logEvent(Category.ERRORS, Action.SCREENSHOT_FAILED);
            Toast.makeText(getActivity(), R.string.unable_to_take_screenshot,
                    Toast.LENGTH_SHORT).show();
        } else {
            analyticsHelper.logEvent(Category.SOCIAL, Action.SHARE_SCREENSHOT_CLICK, getString(R.string.share_source_game_menu), screenshotTime);
            analyticsHelper.logScreenshotTiming(screenshotTime);
            ShareUtils.shareScreenshot(getActivity(), uri, gameManager.getScore(), rules.getName());
        }
    }

    @Override
    public void onNewGameConfirmed(Rules rules) {
        // The rules argument is not used; the event and the reset always use this fragment's own
        // rules.
        analyticsHelper.logEvent(Category.GENERAL, Action.START_NEW_GAME, this.rules.getName());
        resetGame();
    }

    @Override
    public void onNewGameRequested() {
        resetGame();
    }

    /** Called when a shared preference is changed, added, or removed. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The listener is registered on this variant's game preferences, so only its high-score
        // key is followed; a missing value keeps the current highScore.
        if (key.equals("pref_high_score")) {
            highScore = prefs.getLong(key, highScore);
            mHighScoreView.setText(String.valueOf(highScore));
        }
    }

    /** Moves the tiles for an arrow key and returns whether the key was handled. */
    boolean handleKeyCode(int keyCode) {
        // On hexagonal boards arrow keys are not handled, so false lets the activity fall back to
        // its default key handling.
        if (rules.isHexagonal()) {
            return false;
        }

        boolean didMove = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                didMove = gameManager.move(Direction.NORTH);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                didMove = gameManager.move(Direction.EAST);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                didMove = gameManager.move(Direction.SOUTH);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                didMove = gameManager.move(Direction.WEST);
                break;
            default:
                // Other keys are left to the caller.
                return false;
        }
        // Only moves that changed the board mark it dirty and count toward move-count
        // achievements.
        if (didMove) {
            markGridDirty();
            PlayGamesActivity activity = (PlayGamesActivity) getActivity();
            GoogleApiClient apiClient = activity.getApiClient();
            AchievementUtils.unlockMoveCountAchievements(activity, apiClient, gameManager.getMoveCount());
        }
        // An arrow key counts as handled even when the board did not move.
        return true;
    }

    private static float hypot(double x, double y) {
        // Euclidean length, for example (3, 4) gives 5.
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float angleDegrees(double x, double y) {
        // atan2 gives degrees in (-180, 180]; negative results are shifted by 360 into [0, 360),
        // so (0, -1) gives -90 and then 270.
        double angleRadians = Math.atan2(y, x);
        double angleDegrees = Math.toDegrees(angleRadians);
        return (float) (angleDegrees < 0 ? (angleDegrees + 360) : angleDegrees);
    }

    /** Listens for touch swipe events. */
    private class OnSwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener() {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(getActivity());
            // The paging touch slop is the minimum distance a swipe must travel before it counts.
            final int touchSlop = viewConfiguration.getScaledPagingTouchSlop();
            final int minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
            gestureDetector = new GestureDetector(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDown(MotionEvent e) {
                            // Must return true to indicate that we're interested
                            // in the remaining events which are part of this
                            // gesture (like the 'fling').
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // Logs the state of the grid.
                            Log.i("OnSwipeTouchListener", mLayout.toString());
                            return false;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                            // Moves are taken only while the game is running; after game over a
                            // fling shows the result dialog instead.
                            if (!gameManager.isGameOver()) {
                                TraceCompat.beginSection(OnSwipeTouchListener.class, "onFling");
                                try {
                                    boolean isFling = false;
                                    boolean didMove = false;

                                    float dX = e2.getX() - e1.getX();
                                    float dY = e2.getY() - e1.getY();
                                    float offset = hypot(dX, dY);
                                    float velocity = hypot(vX, vY);
                                    // dY is negated because screen y grows downward. A swipe
                                    // straight up with dX=0 and dY=-200 gives angleDegrees(0, 200)
                                    // = 90.
                                    final float angle = angleDegrees(dX, -dY);
                                    // Both the distance and the speed must exceed the platform
                                    // thresholds; a shorter or slower gesture returns false and
                                    // moves nothing.
                                    if (offset > touchSlop && velocity > minFlingVelocity) {
                                        isFling = true;
                                        // Hex boards use six sectors. A swipe with dX=100 and
                                        // dY=-100 gives 45°, which falls in [22.5, 82.5) and moves
                                        // NORTHEAST. Angles in [82.5, 97.5) and [262.5, 277.5),
                                        // near straight up and down, match no sector, so they
                                        // count as flings but move nothing.
                                        if (rules.isHexagonal()) {
                                            if (22.5 <= angle && angle < 82.5) {
                                                didMove = gameManager.move(Direction.NORTHEAST);
                                            } else if (97.5 <= angle && angle < 157.5) {
                                                didMove = gameManager.move(Direction.NORTHWEST);
                                            } else if (157.5 <= angle && angle < 202.5) {
                                                didMove = gameManager.move(Direction.WEST);
                                            } else if (202.5 <= angle && angle < 262.5) {
                                                didMove = gameManager.move(Direction.SOUTHWEST);
                                            } else if (277.5 <= angle && angle < 337.5) {
                                                didMove = gameManager.move(Direction.SOUTHEAST);
                                            } else if ((337.5 <= angle && angle < 360) || (0 <= angle && angle < 22.5)) {
                                                didMove = gameManager.move(Direction.EAST);
                                            }
                                        } else {
                                            // Square boards use four 90° sectors centred on the
                                            // axes; the final else covers [315, 360) and [0, 45)
                                            // as EAST.
                                            if (45 <= angle && angle < 135) {
                                                didMove = gameManager.move(Direction.NORTH);
                                            } else if (135 <= angle && angle < 225) {
                                                didMove = gameManager.move(Direction.WEST);
                                            } else if (225 <= angle && angle < 315) {
                                                didMove = gameManager.move(Direction.SOUTH);
                                            } else {
                                                didMove = gameManager.move(Direction.EAST);
                                            }
                                        }
                                    }
                                    // The same follow-up as for arrow keys: mark the grid dirty
                                    // and check move-count achievements.
                                    if (didMove) {
                                        markGridDirty();
                                        PlayGamesActivity activity = (PlayGamesActivity) getActivity();
                                        GoogleApiClient apiClient = activity.getApiClient();
                                        AchievementUtils.unlockMoveCountAchievements(activity, apiClient, gameManager.getMoveCount());
                                    }
                                    // The result reports whether the gesture passed the
                                    // thresholds, not whether tiles moved.
                                    return isFling;
                                } finally {
                                    TraceCompat.endSection();
                                }
                            } else {
                                // The game is over, so show the game over
                                // dialog.
                                GameOverDialogFragment.newInstance(GameFragment.this,
                                        GameFragment.this.rules.getName(),
                                        gameManager.getScore(), highScore,
                                        gameManager.getMoveCount(),
                                        gameManager.getGameTimeMillis())
                                        .show(getFragmentManager(), "tag_game_over_dialog");
                                return true;
                            }
                        }
                    }
            );
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    private void markGridDirty() {
        // Only the first change is written to storage; later calls find the flag set and do
        // nothing.
        if (!gridDirty) {
            gridDirty = true;
            StorageUtils.setGameGridDirty(getActivity(), rules.getName(), true);
        }
    }
}
