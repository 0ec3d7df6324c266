/*
 * Runs a sliding-tile game on a square or hexagonal grid, using Rules for board shape, spawn
 * values, merge groups and scoring, and reporting every change to a Listener. A move turns the
 * grid into lines oriented so index 0 is the edge tiles travel toward, groups each line's tiles
 * into merging runs and sliding tiles, and collects the resulting shifts and merges in a
 * MoveCommand whose execute() result tells whether the move counts. A Handler drives the
 * one-second clock, the 750 ms spawns of timed mode and a delayed repeat of the game-over notice.
 * Timers start on the first call to move, are restarted by resume, and stop on pause, reset or
 * game over.
 */
package com.pritador.twentyfortyeight.game;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.pritador.twentyfortyeight.util.TimeUtils;
import com.pritador.twentyfortyeight.util.TraceCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** This class manages all game operations. */
public class GameManager {

  /**
   * Receives every visible change; calls made from the handler arrive on the looper of the thread
   * that built this manager, and a game over is reported twice, once at once and once with delayed
   * true after moveDelayMillis.
   */
  public interface Listener {
    /** Called when a tile has been created at the specified column and row. */
    void onTileAdded(int value, int row, int col, boolean triggerAnimation);

    /** Called when a tile has moved from one cell to another. */
    void onTileShifted(int fromRow, int fromColumn, int toRow, int toColumn);

    /** Called when the given tiles have been merged into a single resulting tile. */
    void onTilesMerged(List<Tile> mergingTiles, Tile mergedResult);

    /** The game time has changed. */
    void onTimeChanged(long millis, String formattedDuration);

    /** The score has changed. */
    void onScoreChanged(long oldScore, long newScore);

    /** The game state has changed. */
    void onGameStateChanged(long score, int numMoves, long gameTimeMillis, boolean delayed);
  }

  /**
   * What codes for the handler: the clock tick, a timed spawn and the delayed repeat of the
   * game-over state.
   */
  private static final int MSG_TIMER_TICK = 1;
  private static final int MSG_ADD_RANDOM_TILE = 2;
  private static final int MSG_NOTIFY_STATE_CHANGE = 3;

  /**
   * Bundle keys that carry the game-over snapshot to the delayed handler message.
   */
  private static final String KEY_NUM_MOVES = "key_num_moves";
  private static final String KEY_CURRENT_SCORE = "key_current_score";
  private static final String KEY_GAME_TIME_MILLIS = "key_game_time_millis";

  private final Random random = new Random();

  private final Listener listener;
  private final Rules rules;
  /**
   * Indexed [row][column] with null marking an empty cell; a hexagonal board has ragged rows, so
   * loops must use grid[i].length rather than columnCount.
   */
  private final Tile[][] grid;
  private final int rowCount;
  private final int columnCount;
  private final boolean timedSpawns;

  /**
   * Wait before the delayed state message; for 200 ms per beat it is 300 ms.
   */
  private final int moveDelayMillis;

  /**
   * accumulatedMillis is play time carried in from earlier sessions and sessionStartMillis the
   * elapsedRealtime at which the current session began, so their sum with the time since then
   * gives live game time; frozenMillis holds the total once the game has ended or after a restore.
   */
  private long accumulatedMillis;
  private long frozenMillis;
  private long sessionStartMillis;

  private int moveCount;
  private long score;
  private boolean gameOver;

  // Working lists used while building the current move sequence.
  private final List<Cell> emptyCells = new ArrayList<>();
  /**
   * currentSequence is the run of tiles whose neighbours the rules let merge, pendingSequence the
   * longest part of that run found to be a valid group so far, and mergingTiles and slidingTiles
   * the flushed result that applyMerges and applySlides consume.
   */
  private final List<Tile> currentSequence = new ArrayList<>();
  private final List<Tile> slidingTiles = new ArrayList<>();
  private final List<Tile> mergingTiles = new ArrayList<>();
  private final List<Tile> pendingSequence = new ArrayList<>();
  /**
   * One reusable list per line; buildLines refills them, so each call invalidates the lines
   * returned by the one before.
   */
  private final List<List<Integer>> lineLists;
  /**
   * Directions that just failed to change the board; while the board is unchanged they can be
   * refused without recomputing, so the list is cleared after a successful move, a timed spawn,
   * reset and resume.
   */
  private List<Direction> rejectedDirections = new ArrayList<>();

  public GameManager(Rules rules, Listener listener, int msPerBeat) {
    moveDelayMillis = (int) (msPerBeat * 1.5);
    this.listener = listener;
    this.rules = rules;
    rowCount = rules.getRows();
    columnCount = rules.getColumns();
    // Without a move limit a tile spawns every 750 ms on a timer instead of after each move.
    timedSpawns = !rules.hasMoveLimit();
    // Hexagonal play needs the 3-4-5-4-3 layout of 19 cells, which the rules must report as 5 by
    // 5.
    if (rules.isHexagonal()) {
      checkArgument(rowCount == 5 && columnCount == 5);
      grid = new Tile[][] {
        {null, null, null},
        {null, null, null, null},
        {null, null, null, null, null},
        {null, null, null, null},
        {null, null, null}
      };
    } else {
      grid = new Tile[rowCount][columnCount];
    }
    List<List<Integer>> lines = new ArrayList<>();
    for (int i = 0; i < rowCount; i++) {
      lines.add(new ArrayList<Integer>());
    }
    lineLists = Collections.unmodifiableList(lines);
    // lineLists holds one list per row but column lines reuse it, so a non-square board is
    // refused.
    if (rowCount != columnCount) {
      throw new IllegalStateException();
    }
  }

  /**
   * Used when restoring a saved session.
   */
  public GameManager(Rules rules, Listener listener, int msPerBeat, Tile[][] grid, long score,
      int numMoves, boolean gameOver) {
    // Builds a blank board first, then copies the saved tiles in and reports each one to the
    // listener without animation.
    this(rules, listener, msPerBeat);
    this.score = score;
    this.moveCount = numMoves;
    this.gameOver = gameOver;
    if (grid.length != rowCount) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < grid.length; i++) {
      // Ragged hexagonal rows cannot be compared with columnCount, so only other boards check row
      // length.
      if (!rules.isHexagonal() && grid[i].length != columnCount) {
        throw new IllegalStateException();
      }
      for (int j = 0; j < grid[i].length; j++) {
        this.grid[i][j] = grid[i][j];
        final Tile tile = grid[i][j];
        if (tile != null) {
          listener.onTileAdded(tile.getValue(), tile.getRow(), tile.getColumn(), false);
        }
      }
    }
  }

  /**
   * Used when restoring a saved session.
   */
  public void setAccumulatedMillis(long accumulatedMillis) {
    // Both fields take the saved time, so a finished game reports it from getGameTimeMillis and a
    // running one adds the new session to it.
    this.accumulatedMillis = accumulatedMillis;
    this.frozenMillis = accumulatedMillis;
  }

  /**
   * Returns the game grid. This array should never be mutated directly by the caller.
   */
  public Tile[][] getGrid() {
    return grid;
  }

  /**
   * Returns the number of moves the user has made during the current game.
   */
  public int getMoveCount() {
    return moveCount;
  }

  /** Returns the game session's score. */
  public long getScore() {
    return score;
  }

  /**
   * Returns the amount of time (in milliseconds) that the current game has been played. If the
   * user hasn't made any moves, the returned value will be 0. If the game is over, the time at
   * which it ended is returned.
   */
  public long getGameTimeMillis() {
    if (moveCount == 0) {
      return 0;
    } else if (gameOver) {
      return frozenMillis;
    } else {
      // Live time is the carried-in total plus the time since sessionStartMillis was set.
      return accumulatedMillis + SystemClock.elapsedRealtime() - sessionStartMillis;
    }
  }

  /** Returns whether or not the game is over. */
  public boolean isGameOver() {
    return gameOver;
  }

  private void scheduleTimerTick() {
    // Aligns the first tick with the next whole second of total time: with 2300 ms accumulated it
    // fires after 700 ms.
    handler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000L - accumulatedMillis % 1000L);
  }

  private void scheduleRandomTile() {
    handler.sendEmptyMessageDelayed(MSG_ADD_RANDOM_TILE, 750L);
  }

  /**
   * Packs the values into a Bundle so they are fixed when posted, then delivers them
   * moveDelayMillis later.
   */
  private void postStateMessage(long currentScore, int numMoves, long gameTimeMillis) {
    final Message msg = Message.obtain(handler);
    msg.what = MSG_NOTIFY_STATE_CHANGE;
    final Bundle data = new Bundle();
    data.putInt(KEY_NUM_MOVES, numMoves);
    data.putLong(KEY_CURRENT_SCORE, currentScore);
    data.putLong(KEY_GAME_TIME_MILLIS, gameTimeMillis);
    msg.setData(data);
    handler.sendMessageDelayed(msg, moveDelayMillis);
  }

  /**
   * Built without a Looper argument, so it uses the constructing thread's looper and every
   * callback it makes runs on that thread.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_TIMER_TICK:
          if (gameOver) {
            break;
          }
          final long now = SystemClock.elapsedRealtime();
          final long millis = accumulatedMillis + now - sessionStartMillis;
          final String formattedTime = TimeUtils.formatDuration(millis);
          listener.onTimeChanged(millis, formattedTime);
          // Subtracts the time spent in the listener so ticks stay about one second apart instead
          // of drifting later.
          sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000L - (SystemClock.elapsedRealtime() - now));
          break;
        case MSG_ADD_RANDOM_TILE:
          final long then = SystemClock.elapsedRealtime();
          addRandomTile();
          // A new tile changed the board, so directions refused before may now succeed.
          rejectedDirections.clear();
          if (!gameOver) {
            sendEmptyMessageDelayed(MSG_ADD_RANDOM_TILE,
                750L - (SystemClock.elapsedRealtime() - then));
          }
          break;
        case MSG_NOTIFY_STATE_CHANGE:
          Bundle data = msg.getData();
          long currentScore = data.getLong(KEY_CURRENT_SCORE);
          // Both arguments are the same score, so listeners get a refresh with no change.
          listener.onScoreChanged(currentScore, currentScore);
          listener.onGameStateChanged(currentScore, data.getInt(KEY_NUM_MOVES),
              data.getLong(KEY_GAME_TIME_MILLIS), true);
          break;
      }
    }
  };

  /**
   * Stops every pending message, empties the board, spawns the start tiles and zeroes the clock;
   * no timer runs again until the next call to move, since moveCount is 0.
   */
  public void reset() {
    handler.removeMessages(MSG_TIMER_TICK);
    handler.removeMessages(MSG_ADD_RANDOM_TILE);
    handler.removeMessages(MSG_NOTIFY_STATE_CHANGE);
    gameOver = false;
    moveCount = 0;
    score = 0;
    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[i].length; j++) {
        grid[i][j] = null;
      }
    }
    int numStartTiles = rules.getNumStartTiles();
    for (int i = 0; i < numStartTiles; i++) {
      addRandomTile();
    }
    rejectedDirections.clear();
    accumulatedMillis = sessionStartMillis = 0L;
    listener.onTimeChanged(0L, TimeUtils.formatDuration(accumulatedMillis));
  }

  /**
   * Reports the carried-in time and, once a move has been made, starts a new session with its
   * timers; before the first move, move starts them instead.
   */
  public void resume() {
    handler.removeMessages(MSG_TIMER_TICK);
    handler.removeMessages(MSG_ADD_RANDOM_TILE);
    handler.removeMessages(MSG_NOTIFY_STATE_CHANGE);
    rejectedDirections.clear();
    listener.onTimeChanged(accumulatedMillis, TimeUtils.formatDuration(accumulatedMillis));
    if (moveCount > 0) {
      sessionStartMillis = SystemClock.elapsedRealtime();
      scheduleTimerTick();
      if (timedSpawns) {
        scheduleRandomTile();
      }
    }
  }

  /**
   * Removes pending ticks, spawns and state messages; accumulatedMillis is left as it is.
   */
  public void pause() {
    handler.removeMessages(MSG_TIMER_TICK);
    handler.removeMessages(MSG_ADD_RANDOM_TILE);
    handler.removeMessages(MSG_NOTIFY_STATE_CHANGE);
  }

  /**
   * Picks an empty cell uniformly at random, fills it with a value rules chooses from the current
   * grid, then tests whether any move remains.
   */
  private void addRandomTile() {
    TraceCompat.beginSection(GameManager.class, "addRandomTile");
    try {
      if (gameOver) {
        return;
      }
      for (int i = 0; i < grid.length; i++) {
        for (int j = 0; j < grid[i].length; j++) {
          if (grid[i][j] == null) {
            emptyCells.add(new Cell(i, j));
          }
        }
      }
      // A full board ends a timed game here. In move-limited mode it just returns, and the end
      // comes from checkGameOver.
      if (emptyCells.isEmpty()) {
        if (timedSpawns) {
          gameOver = true;
          frozenMillis = accumulatedMillis + SystemClock.elapsedRealtime() - sessionStartMillis;
          listener.onGameStateChanged(score, moveCount, frozenMillis, false);
          postStateMessage(score, moveCount, frozenMillis);
        }
        return;
      }
      int index = random.nextInt(emptyCells.size());
      Cell cell = emptyCells.get(index);
      int value = rules.spawnTileValue(grid);
      grid[cell.getRow()][cell.getColumn()] = new Tile(cell.getRow(), cell.getColumn(), value);
      // The end test runs before the listener hears of the new tile, and the state change is
      // reported after it.
      gameOver = checkGameOver();
      listener.onTileAdded(value, cell.getRow(), cell.getColumn(), true);
      if (gameOver) {
        frozenMillis = accumulatedMillis + SystemClock.elapsedRealtime() - sessionStartMillis;
        listener.onGameStateChanged(score, moveCount, frozenMillis, false);
        postStateMessage(score, moveCount, frozenMillis);
      }
      // Empties the shared list so the next call collects afresh; the full-board path returns with
      // it already empty.
      emptyCells.clear();
    } finally {
      TraceCompat.endSection();
    }
  }

  /** Returns whether no further moves can be made. */
  private boolean checkGameOver() {
    // Runs the line grouping for each direction the rules allow without touching the grid: any
    // empty cell, or any run that flushes as merging, means a move is still possible. It refills
    // lineLists and the sequence lists, so it must not run while computeMove is using them.
    TraceCompat.beginSection(GameManager.class, "checkGameOver");
    try {
      List<Direction> directions = rules.getDirections();
      for (int h = 0; h < directions.size(); h++) {
        List<List<Integer>> lines = buildLines(directions.get(h));
        for (int row = 0; row < lines.size(); row++) {
          clearSequences();
          List<Integer> line = lines.get(row);
          for (int i = 0; i < line.size(); i++) {
            if (line.get(i) == null) {
              // There is one or more empty spaces on the board, so the game can continue on.
              return false;
            }
            // Tiles use line index and position, as in computeMove, since only the grouping result
            // matters here.
            Tile curTile = new Tile(row, i, line.get(i));
            addToSequence(curTile, i + 1 == line.size());
            if (!mergingTiles.isEmpty()) {
              /*
               * There is one or more merging tiles, and therefore we haven't reached the end of
               * the game yet.
               */
              return false;
            }
          }
        }
      }
      // Reached the end of the game, so remove any pending time ticks and random tile messages.
      handler.removeMessages(MSG_TIMER_TICK);
      handler.removeMessages(MSG_ADD_RANDOM_TILE);
    } finally {
      TraceCompat.endSection();
    }
    return true;
  }

  /**
   * Tries to make the specified move. Returns whether or not the move caused a change in game
   * state.
   */
  public boolean move(Direction dir) {
    // A refused direction is remembered, so repeating it returns false at once until the board
    // changes.
    TraceCompat.beginSection("GameManager#move");
    try {
      if (gameOver || rejectedDirections.contains(dir)) {
        return false;
      }
      if (moveCount == 0 && !handler.hasMessages(MSG_TIMER_TICK)) {
        // Start the timers on the first move, once: a refused try must not start a second chain.
        sessionStartMillis = SystemClock.elapsedRealtime();
        scheduleTimerTick();
        if (timedSpawns) {
          scheduleRandomTile();
        }
      }
      long prevScore = this.score;
      boolean moved = computeMove(dir).execute();
      // Score changes come from merges inside computeMove, so they are reported before any new
      // tile is spawned.
      if (prevScore != this.score) {
        listener.onScoreChanged(prevScore, this.score);
      }
      if (moved) {
        moveCount++;
        if (!timedSpawns) {
          // Randomly place however many tiles.
          int numTiles = rules.getNumTilesPerMove();
          for (int i = 0; i < numTiles; i++) {
            addRandomTile();
          }
        }
        rejectedDirections.clear();
      } else {
        rejectedDirections.add(dir);
      }
      // Leaves the working lists empty for the next computation.
      clearSequences();
      onMoveFinished();
      return moved;
    } finally {
      TraceCompat.endSection();
    }
  }

  /** Called once per move; currently does nothing. */
  private void onMoveFinished() {}

  /**
   * Each line lists values with index 0 at the edge tiles move toward, which findSlideTarget
   * relies on by moving tiles to lower indices. For WEST a row reads left to right and EAST
   * reverses it; NORTH reads a column top to bottom and SOUTH reverses it.
   */
  private List<List<Integer>> buildLines(Direction dir) {
    TraceCompat.beginSection(GameManager.class, "initGridLists");
    try {
      for (int i = 0; i < lineLists.size(); i++) {
        lineLists.get(i).clear();
      }
      if (dir == Direction.WEST || dir == Direction.EAST) {
        for (int i = 0; i < grid.length; i++) {
          List<Integer> list = lineLists.get(i);
          for (int j = 0; j < grid[i].length; j++) {
            list.add(grid[i][j] != null ? grid[i][j].getValue() : null);
          }
          if (dir == Direction.EAST) {
            Collections.reverse(list);
          }
        }
      } else if (dir == Direction.NORTH || dir == Direction.SOUTH) {
        checkArgument(!rules.isHexagonal());
        for (int i = 0; i < columnCount; i++) {
          List<Integer> list = lineLists.get(i);
          for (int j = 0; j < rowCount; j++) {
            list.add(grid[j][i] != null ? grid[j][i].getValue() : null);
          }
          if (dir == Direction.SOUTH) {
            Collections.reverse(list);
          }
        }
      } else if (dir == Direction.SOUTHWEST || dir == Direction.NORTHEAST) {
        checkArgument(rules.isHexagonal());
        checkArgument(rowCount == 5 && columnCount == 5);

        // The five diagonals of the hexagonal board, holding 3, 4, 5, 4 and 3 cells, each listed
        // from the top row downward; SOUTHWEST reverses them.
        for (int i = 0; i < grid.length; i++) {
          List<Integer> list = lineLists.get(i);
          switch (i) {
            case 0:
              list.add(getValueAt(0, 0));
              list.add(getValueAt(1, 0));
              list.add(getValueAt(2, 0));
              break;
            case 1:
              list.add(getValueAt(0, 1));
              list.add(getValueAt(1, 1));
              list.add(getValueAt(2, 1));
              list.add(getValueAt(3, 0));
              break;
            case 2:
              list.add(getValueAt(0, 2));
              list.add(getValueAt(1, 2));
              list.add(getValueAt(2, 2));
              list.add(getValueAt(3, 1));
              list.add(getValueAt(4, 0));
              break;
            case 3:
              list.add(getValueAt(1, 3));
              list.add(getValueAt(2, 3));
              list.add(getValueAt(3, 2));
              list.add(getValueAt(4, 1));
              break;
            case 4:
              list.add(getValueAt(2, 4));
              list.add(getValueAt(3, 3));
              list.add(getValueAt(4, 2));
              break;
          }
          if (dir == Direction.SOUTHWEST) {
            Collections.reverse(list);
          }
        }
      } else if (dir == Direction.SOUTHEAST || dir == Direction.NORTHWEST) {
        checkArgument(rules.isHexagonal());

        // The other diagonal family, also listed from the top row downward; SOUTHEAST reverses
        // each one.
        for (int i = 0; i < grid.length; i++) {
          List<Integer> list = lineLists.get(i);
          switch (i) {
            case 0:
              list.add(getValueAt(2, 0));
              list.add(getValueAt(3, 0));
              list.add(getValueAt(4, 0));
              break;
            case 1:
              list.add(getValueAt(1, 0));
              list.add(getValueAt(2, 1));
              list.add(getValueAt(3, 1));
              list.add(getValueAt(4, 1));
              break;
            case 2:
              list.add(getValueAt(0, 0));
              list.add(getValueAt(1, 1));
              list.add(getValueAt(2, 2));
              list.add(getValueAt(3, 2));
              list.add(getValueAt(4, 2));
              break;
            case 3:
              list.add(getValueAt(0, 1));
              list.add(getValueAt(1, 2));
              list.add(getValueAt(2, 3));
              list.add(getValueAt(3, 3));
              break;
            case 4:
              list.add(getValueAt(0, 2));
              list.add(getValueAt(1, 3));
              list.add(getValueAt(2, 4));
              break;
          }
          if (dir == Direction.SOUTHEAST) {
            Collections.reverse(list);
          }
        }
      } else {
        // Any other value, a null included, fails every comparison above and ends here.
        throw new RuntimeException("Invalid move direction.");
      }
      return lineLists;
    } finally {
      TraceCompat.endSection();
    }
  }

  private Integer getValueAt(int i, int j) {
    return grid[i][j] == null ? null : grid[i][j].getValue();
  }

  /**
   * Compares the tile only with the last tile of the run; an empty run never accepts.
   */
  private boolean canMerge(Tile tile) {
    return !currentSequence.isEmpty()
        && rules.canMerge(currentSequence.get(currentSequence.size() - 1).getValue(),
            tile.getValue());
  }

  /**
   * Feeds one tile of a line into the grouping; null tiles are ignored, so empty cells never break
   * a run. A tile that can join extends the run, which is flushed at once when the rules call it
   * full, or else saved as pendingSequence when valid. A tile that cannot join flushes the run and
   * starts a new one; isEnd flushes what remains. Flushing merges the whole run if valid,
   * otherwise merges the pending prefix and slides the rest, otherwise slides it all.
   */
  private void addToSequence(final Tile tile, boolean isEnd) {
    if (tile != null) {
      if (canMerge(tile)) {
        currentSequence.add(tile);
        if (rules.isFullGroup(currentSequence)) {
          if (rules.isValidGroup(currentSequence)) {
            mergingTiles.addAll(currentSequence);
          } else if (!pendingSequence.isEmpty()) {
            mergingTiles.addAll(pendingSequence);
            for (int i = pendingSequence.size(); i < currentSequence.size(); i++) {
              slidingTiles.add(currentSequence.get(i));
            }
          }
          pendingSequence.clear();
          currentSequence.clear();
        } else if (rules.isValidGroup(currentSequence)) {
          pendingSequence.clear();
          pendingSequence.addAll(currentSequence);
        }
      } else {
        if (rules.isValidGroup(currentSequence)) {
          mergingTiles.addAll(currentSequence);
        } else if (!pendingSequence.isEmpty()) {
          mergingTiles.addAll(pendingSequence);
          for (int i = pendingSequence.size(); i < currentSequence.size(); i++) {
            slidingTiles.add(currentSequence.get(i));
          }
        } else {
          slidingTiles.addAll(currentSequence);
        }
        pendingSequence.clear();
        currentSequence.clear();
        currentSequence.add(tile);
      }
    }
    if (isEnd) {
      if (rules.isValidGroup(currentSequence)) {
        mergingTiles.addAll(currentSequence);
      } else if (!pendingSequence.isEmpty()) {
        mergingTiles.addAll(pendingSequence);
        for (int i = pendingSequence.size(); i < currentSequence.size(); i++) {
          slidingTiles.add(currentSequence.get(i));
        }
      } else {
        slidingTiles.addAll(currentSequence);
      }
    }
  }

  /**
   * Applies any flushed merge or slide right after each tile, so later tiles find targets in the
   * updated line. For rules where two equal tiles form a full valid group, line [2, null, 2, 4]
   * merges positions 0 and 2 into position 0 when the second 2 arrives; if the lone 4 then flushes
   * as sliding, it moves from 3 to 1.
   */
  private MoveCommand computeMove(Direction dir) {
    TraceCompat.beginSection(GameManager.class, "makeMove");
    try {
      final List<List<Integer>> lists = buildLines(dir);
      final MoveCommand.Builder moveCommand = new MoveCommand.Builder(listener, grid, dir);
      for (int i = 0; i < lists.size(); i++) {
        clearSequences();
        List<Integer> list = lists.get(i);
        for (int j = 0; j < list.size(); j++) {
          // Tiles carry line coordinates, the row being the line index and the column the position
          // in the oriented line, not grid coordinates.
          Tile curTile = list.get(j) == null ? null : new Tile(i, j, list.get(j));
          addToSequence(curTile, j + 1 == list.size());
          // Merges go first so a merged result claims its slot before leftover tiles look for
          // theirs.
          applyMerges(moveCommand, list, i);
          applySlides(moveCommand, list, i);
        }
        clearSequences();
      }
      return moveCommand.build();
    } finally {
      TraceCompat.endSection();
    }
  }

  /**
   * The result goes where the first merging tile would slide to, found before the merging cells
   * are emptied; the result is then written there and the score grows by rules.getScore.
   */
  private void applyMerges(MoveCommand.Builder mc, List<Integer> list, int i) {
    if (!mergingTiles.isEmpty()) {
      // All merging tiles come from line i, since computeMove creates them with that row.
      checkArgument(i == mergingTiles.get(0).getRow());
      Tile mergeResult = new Tile(i, findSlideTarget(list, mergingTiles.get(0).getColumn()),
          rules.sumValues(mergingTiles));
      for (int k = 0; k < mergingTiles.size(); k++) {
        list.set(mergingTiles.get(k).getColumn(), null);
      }
      list.set(mergeResult.getColumn(), mergeResult.getValue());
      // A copy is handed over because mergingTiles is cleared and reused right after.
      mc.merge(new ArrayList<>(mergingTiles), mergeResult);
      this.score += rules.getScore(mergingTiles);
      mergingTiles.clear();
    }
  }

  /**
   * Moves each sliding tile to the lowest free index before it, skipping tiles already in place,
   * and updates the line so the next tile stops behind it.
   */
  private void applySlides(MoveCommand.Builder mc, List<Integer> list, int i) {
    if (!slidingTiles.isEmpty()) {
      for (int k = 0; k < slidingTiles.size(); k++) {
        Tile tile = slidingTiles.get(k);
        final int from = tile.getColumn();  // startPos
        final int to = findSlideTarget(list, from);  // endPos
        if (to != from) {
          mc.shift(new Cell(i, from), new Cell(i, to));
          list.set(from, null);
          list.set(to, tile.getValue());
        }
      }
      slidingTiles.clear();
    }
  }

  /**
   * Walks back over empty entries: in [X, null, null, Y] a start of 3 gives 1, and a start just
   * behind an occupied cell stays where it is.
   */
  private static int findSlideTarget(List<Integer> line, int startIndex) {
    while (startIndex - 1 >= 0 && line.get(startIndex - 1) == null) {
      startIndex--;
    }
    return Math.max(0, startIndex);
  }

  /**
   * Called before each line so runs never join tiles of different lines.
   */
  private void clearSequences() {
    currentSequence.clear();
    slidingTiles.clear();
    mergingTiles.clear();
    pendingSequence.clear();
  }

  /**
   * Throws IllegalArgumentException when a board-shape or direction requirement fails.
   */
  private static void checkArgument(boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }
}
