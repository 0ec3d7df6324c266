/*
 * Robolectric tests that drive the game screen end to end. Each test first stores a board, score,
 * best, move count, time and game-over flag through save, then starts the screen from an intent
 * carrying the game's rules and sends arrow key-ups. Assertions read on-screen text, tiles read
 * back from StorageUtils after a pause, and dialogs found by fragment tag. The main looper is
 * idled after starting and after actions, because dialogs and other work are posted to it. card
 * searches nested fragments for a game's card, and forgetFileProviderRoots runs before the share
 * action in the one test that uses a FileProvider.
 */
package com.pritador.twentyfortyeight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.games.Games;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.pritador.twentyfortyeight.util.LeaderboardUtilsTest;
import com.pritador.twentyfortyeight.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game screen (jobs 3 to 6 and the game part of 10), run through GameActivity and GameFragment
 * with boards saved beforehand through StorageUtils, as the app restores a game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The application that every StorageUtils call in these tests reads and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Scores and bests are kept above any leaderboard best an earlier test may have left, which
     * the game screen's automatic sign-in would copy into a lower local best. */
    private static final long HIGH = 1_000_000_000L;

    /** A full board whose only move, LEFT, merges two v tiles (v = 32 or 64) and leaves one cell
     * free for a spawn (2 or 4) that matches no neighbour: the game is then over. */
    private static int[][] lastMove(int v) {
        // For v = 32 the bottom row is 128, 32, 32, 256; LEFT turns it into 128, 64, 256 and one
        // free cell and adds 64, which is how the game-over test reaches 200 + 64 = 264.
        return new int[][] {{2, 4, 2, 4}, {4, 2, 4, 2}, {8, 16, 8, 16}, {4 * v, v, v, 8 * v}};
    }

    @Test
    public void arrowKeysMoveAndMergeAndRaiseBest() {
        // The two 2s merge into a 4 and add 4, so a score of HIGH becomes HIGH + 4 and passes the
        // best of HIGH + 2; the old 4 slides next to the new 4 without merging.
        save("2048", new int[][] {{2, 2, 4, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                HIGH, HIGH + 2, 3, 5000, false);
        ActivityController<GameActivity> game = startGame("2048");

        key(game, KeyEvent.KEYCODE_DPAD_LEFT);

        assertEquals(String.valueOf(HIGH + 4), text(game, R.id.current_score));
        assertEquals(String.valueOf(HIGH + 4), text(game, R.id.high_score));
        // The tiles and the best are read only after pause.
        game.pause();
        Tile[][] grid = StorageUtils.getTileGrid(app, "2048");
        assertEquals(4, grid[0][0].getValue());
        assertEquals(4, grid[0][1].getValue());
        // The two 4s plus one spawned tile make three tiles.
        assertEquals(3, values(grid).size());
        assertEquals(HIGH + 4, StorageUtils.getHighScore(app, "2048"));
    }

    @Test
    public void leavingSavesAndTheCardResumes() {
        // One LEFT merges the 2s and spawns a tile, which leaves two tiles, and the move count
        // goes from 3 to 4.
        save("2048", new int[][] {{2, 2, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                HIGH, HIGH, 3, 5000, false);
        ActivityController<GameActivity> game = startGame("2048");
        key(game, KeyEvent.KEYCODE_DPAD_LEFT);
        game.pause().stop().destroy();
        assertTrue(StorageUtils.isGameInProgress(app, "2048"));
        assertEquals(HIGH + 4, StorageUtils.getCurrentScore(app, "2048"));
        assertEquals(4, StorageUtils.getNumMoves(app, "2048"));
        List<Integer> board = values(StorageUtils.getTileGrid(app, "2048"));
        assertEquals(2, board.size());

        MainActivity main = startMain();
        MainPageFragment card = card(main.getSupportFragmentManager(), "2048");
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.resume_game).getVisibility());
        // The card paints the saved 4 in its first cell.
        assertEquals(app.getResources().getColor(R.color.darkGray), (int) cellColors(card.mGridTileLayout).get(0));
        card.getView().findViewById(R.id.resume_game).performClick();
        // The intent started by the resume click, which build then launches directly.
        Intent resume = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.Game2048Activity.class.getName(), resume.getComponent().getClassName());

        ActivityController<GameActivity> resumed = build(resume);
        assertEquals(String.valueOf(HIGH + 4), text(resumed, R.id.current_score));
        GridTileLayout layout = resumed.get().findViewById(R.id.grid_layout);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            shown.add(Integer.valueOf(((TextView) layout.getChildAt(i)).getText().toString()));
        }
        // Both lists are sorted, so the order of the layout's children does not matter.
        shown.sort(null);
        assertEquals(board, shown);
        resumed.pause();
        // Resuming and pausing without a move leaves the count and the tiles unchanged.
        assertEquals(4, StorageUtils.getNumMoves(app, "2048"));
        assertEquals(board, values(StorageUtils.getTileGrid(app, "2048")));
    }

    @Test
    public void gameOverShowsDialogAndNewGameStartsOver() {
        // The best of HIGH stays above the final score of 264, so the dialog shows HIGH as the
        // best.
        save("2048", lastMove(32), 200, HIGH, 9, 65_000, false);
        ActivityController<GameActivity> game = startGame("2048");

        key(game, KeyEvent.KEYCODE_DPAD_LEFT);
        // Advances the main looper's clock by 600 ms, so work posted with a delay runs before the
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        DialogFragment over = (DialogFragment) game.get().getSupportFragmentManager()
                .findFragmentByTag("tag_game_over_dialog");
        AlertDialog dialog = (AlertDialog) over.getDialog();
        String[] shown = new String[4];
        int[] ids = {R.id.final_score, R.id.best_score, R.id.moves_count, R.id.game_time};
        for (int i = 0; i < 4; i++) {
            shown[i] = ((TextView) dialog.findViewById(ids[i])).getText().toString();
        }
        // 9 saved moves plus the LEFT make 10, and 65,000 ms is shown as 1:05.
        assertArrayEquals(new String[] {"264", String.valueOf(HIGH), "10", "1:05"}, shown);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(game, R.id.current_score));
        // A new game starts with two tiles on the board.
        assertEquals(2, ((GridTileLayout) game.get().findViewById(R.id.grid_layout)).getChildCount());
        game.pause();
        assertFalse(StorageUtils.isGameOver(app, "2048"));
        assertEquals(0, StorageUtils.getNumMoves(app, "2048"));
    }

    @Test
    public void gameScreenWithoutRulesClosesQuietly() {
        // A finish in onCreate goes on to onDestroy, as the framework does.
        ActivityController<GameActivity.Game2048Activity> game = Robolectric.buildActivity(
                GameActivity.Game2048Activity.class, new Intent(app, GameActivity.Game2048Activity.class)).create();
        // The intent lacks the extra_game_rules extra that startGame adds.
        assertTrue(game.get().isFinishing());
        game.destroy();
    }

    @Test
    public void gameMenu() throws Exception {
        // New game asks while the game runs; confirming starts over.
        save("2048", new int[][] {{2, 2, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {4, 0, 0, 0}},
                HIGH, HIGH, 3, 5000, false);
        ActivityController<GameActivity> game = startGame("2048");
        // The menu the activity created; its items are triggered by id, as a tap would trigger
        // them.
        Menu menu = shadowOf(game.get()).getOptionsMenu();
        menu.performIdentifierAction(R.id.new_game, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) game.get().getSupportFragmentManager()
                .findFragmentByTag("tag_new_game_dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(game, R.id.current_score));

        // The timer switch hides the time here and on the next game screen.
        View time = game.get().findViewById(R.id.current_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        menu.performIdentifierAction(R.id.display_timer, 0);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Share screenshot: with the permission granted, a JPEG is written and a chooser started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        forgetFileProviderRoots();
        // forgetFileProviderRoots has to run before this call, which builds the shared file's
        // content URI.
        menu.performIdentifierAction(R.id.share_screenshot, 0);
        Intent chooser = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is looked up in the TwentyFortyEight folder on external storage by the
        // URI's last path segment.
        File shot = new File(new File(Environment.getExternalStorageDirectory(), "TwentyFortyEight"),
                uri.getLastPathSegment());
        assertTrue(shot.getName().startsWith("screenshot_2048_") && shot.getName().endsWith(".jpeg"));
        assertTrue(shot.length() > 0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is expected to be the media scan of the written file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shot), scan.getData());
        game.pause().stop().destroy();

        // Another game's screen starts with the timer hidden and its menu item unchecked, so the
        // choice carries over.
        ActivityController<GameActivity> other = startGame("243");
        assertEquals(View.INVISIBLE, other.get().findViewById(R.id.current_time).getVisibility());
        Menu otherMenu = shadowOf(other.get()).getOptionsMenu();
        assertFalse(otherMenu.findItem(R.id.display_timer).isChecked());

        // With the game over, New game starts over without asking.
        other.pause().stop().destroy();
        // Saved with over set to true, so New game skips the confirmation dialog.
        save("2048", lastMove(32), 200, HIGH, 9, 65_000, true);
        ActivityController<GameActivity> ended = startGame("2048");
        shadowOf(ended.get()).getOptionsMenu().performIdentifierAction(R.id.new_game, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ended.get().getSupportFragmentManager().findFragmentByTag("tag_new_game_dialog"));
        assertEquals("0", text(ended, R.id.current_score));
    }

    @Test
    public void playGamesAchievementsScoresAndBest() {
        // An even score (2048 submits no odd one) above the leaderboard's best so far.
        long score = LeaderboardUtilsTest.best("leaderboard_standard") / 2 * 2 + 1_000_000;
        save("2048", lastMove(64), score, HIGH * 2, 9, 65_000, false);
        ActivityController<GameActivity> game = startGame("2048");
        assertTrue(((PlayGamesActivity) game.get()).isSignedIn());

        // Merging two 64s reaches 128, which unlocks its achievement; the game ends, and its score
        // goes to the leaderboard.
        key(game, KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Games.getUnlockedAchievements().contains("achievement_value128"));
        // The final score is the saved score plus the 128 from merging the two 64s.
        assertEquals(score + 128, LeaderboardUtilsTest.best("leaderboard_standard"));
        game.pause().stop().destroy();

        // Signing in on the next game screen raises a lower local best to the leaderboard's.
        StorageUtils.setHighScore(app, "2048", 1);
        ActivityController<GameActivity> again = startGame("2048");
        assertEquals(String.valueOf(score + 128), text(again, R.id.high_score));
        assertEquals(score + 128, StorageUtils.getHighScore(app, "2048"));
    }

    private void save(String game, int[][] values, long score, long best, int moves, long time,
            boolean over) {
        // A square grid sized by the number of rows; a 0 becomes an empty cell, and any other
        // value becomes a Tile at its own row and column.
        Tile[][] grid = new Tile[values.length][values.length];
        for (int r = 0; r < values.length; r++) {
            for (int c = 0; c < values[r].length; c++) {
                grid[r][c] = values[r][c] == 0 ? null : new Tile(r, c, values[r][c]);
            }
        }
        // Note the order: saveGame takes the best before the score, unlike save.
        StorageUtils.saveGame(app, game, best, score, grid, moves, time, over);
    }

    private ActivityController<GameActivity> startGame(String game) {
        Rules rules = Rules.fromName(game);
        return build(new Intent(app, rules.getGameActivityClass())
                .putExtra("extra_game_rules", rules));
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<GameActivity> build(Intent intent) {
        try {
            ActivityController<GameActivity> controller = Robolectric.buildActivity(
                    (Class<GameActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity startMain() {
        Start.bindBillingService(new StandInBillingService());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static MainPageFragment card(FragmentManager fm, String game) {
        for (Fragment f : fm.getFragments()) {
            // Checks each fragment in turn, then searches its child fragments depth first; a null
            // entry is skipped before recursing.
            if (f instanceof MainPageFragment && ((MainPageFragment) f).getRules().getName().equals(game)) {
                return (MainPageFragment) f;
            }
            MainPageFragment found = f == null ? null : card(f.getChildFragmentManager(), game);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The colour of each cell as GridTileLayout paints it, row by row. */
    private static List<Integer> cellColors(GridTileLayout layout) {
        final List<Integer> colors = new ArrayList<>();
        // A Canvas that records the paint colour of each drawRoundRect call, so calling onDraw
        // directly lists the cell colours in painting order.
        layout.onDraw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    private static void key(ActivityController<GameActivity> game, int keyCode) {
        // Calls onKeyUp directly with a key-up event; no key-down is sent.
        game.get().onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static String text(ActivityController<GameActivity> game, int id) {
        return ((TextView) game.get().findViewById(id)).getText().toString();
    }

    /**
     * FileProvider keeps the storage roots it first saw for the whole JVM, while Robolectric gives
     * each test a new external storage folder: forget them, as a new process would.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is a private static field, so it is read through reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static List<Integer> values(Tile[][] grid) {
        List<Integer> values = new ArrayList<>();
        for (Tile[] row : grid) {
            for (Tile tile : row) {
                if (tile != null) {
                    values.add(tile.getValue());
                }
            }
        }
        // Sorted, so tests compare the multiset of values regardless of where the tiles are.
        values.sort(null);
        return values;
    }
}
