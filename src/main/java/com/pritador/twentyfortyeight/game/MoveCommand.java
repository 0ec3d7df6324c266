/*
 * Records the tile shifts and merges of one move and replays them onto the board. Builder receives
 * each step in the coordinates of a view rotated for the move's direction. It rewrites the passed
 * Cell and Tile objects in place to board coordinates and queues the steps in order. build() hands
 * that same queue, board array and listener to a MoveCommand. execute() then applies the steps in
 * recorded order to the shared Tile[][] array, notifies the listener after each one, and reports
 * whether any step was recorded.
 */
package com.pritador.twentyfortyeight.game;

import android.util.Log;

import com.pritador.twentyfortyeight.util.TraceCompat;

import java.util.ArrayList;
import java.util.List;

class MoveCommand {

    private final GameManager.Listener listener;
    /**
     * Same array reference the Builder was given, so execute writes straight into the caller's
     * board rather than into a copy.
     */
    private final Tile[][] tiles;
    /**
     * Holds only Shift and Merge objects, in the order the Builder received them.
     */
    private final List<Object> commands;
    /**
     * True once the Builder queued at least one step.
     */
    private final boolean changed;

    private MoveCommand(GameManager.Listener listener, Tile[][] tiles, List<Object> commands, boolean changed) {
        this.listener = listener;
        this.tiles = tiles;
        this.commands = commands;
        this.changed = changed;
    }

    public boolean execute() {
        TraceCompat.beginSection(MoveCommand.class, "execute");
        try {
            for (int i = 0; i < commands.size(); ++i) {
                Object command = commands.get(i);
                if (command instanceof Merge) {
                    List<Tile> mergeTiles = ((Merge) command).tiles;
                    Tile target = ((Merge) command).target;
                    for (int j = 0; j < mergeTiles.size(); ++j) {
                        Tile tile = mergeTiles.get(j);
                        // Every merged tile's slot is cleared before the target is written, so the
                        // target survives when it sits on one of those slots.
                        tiles[tile.getRow()][tile.getColumn()] = null;
                    }
                    tiles[target.getRow()][target.getColumn()] = target;
                    // The listener is told only after the board array already reflects the merge.
                    listener.onTilesMerged(mergeTiles, target);
                } else if (command instanceof Shift) {
                    Cell from = ((Shift) command).from;
                    Cell to = ((Shift) command).to;
                    // The tile is read from the source slot as it stands at this step, so an
                    // earlier step that filled that slot decides what moves; reordering the list
                    // would change the result.
                    Tile tile = tiles[from.getRow()][from.getColumn()];
                    if (tile == null) {
                        Log.e("MoveCommand",
                                "ERROR: shift tile at " + from + " is null");
                    }
                    // The tile's own coordinates are updated to match the slot it is about to
                    // occupy.
                    tile.setRow(to.getRow());
                    tile.setColumn(to.getColumn());
                    // The source is cleared before the destination is written, so a shift whose
                    // from equals to leaves the tile in place.
                    tiles[from.getRow()][from.getColumn()] = null;
                    tiles[to.getRow()][to.getColumn()] = tile;
                    listener.onTileShifted(from.getRow(), from.getColumn(), to.getRow(), to.getColumn());
                }
            }
            // Reflects what was recorded, not what happened here; an empty Builder yields false
            // and the loop does nothing.
            return changed;
        } finally {
            // Runs in finally so the trace section is closed even when a step throws.
            TraceCompat.endSection();
        }
    }

    /**
     * Step that moves whatever tile occupies from into to; both cells already hold board
     * coordinates.
     */
    private static class Shift {
        public final Cell from;
        public final Cell to;

        public Shift(Cell from, Cell to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Step that replaces the listed tiles with target; their board slots are read from the tiles
     * themselves when executed.
     */
    private static class Merge {
        public final List<Tile> tiles;
        public final Tile target;

        public Merge(List<Tile> tiles, Tile target) {
            this.tiles = tiles;
            this.target = target;
        }
    }

    static class Builder {
        private final GameManager.Listener listener;
        private final Tile[][] tiles;
        private final Direction direction;
        private final List<Object> commands = new ArrayList<>();
        /**
         * Set by every shift or merge call and never reset.
         */
        private boolean hasChanges;

        public Builder(GameManager.Listener listener, Tile[][] tiles, Direction direction) {
            this.listener = listener;
            this.tiles = tiles;
            this.direction = direction;
        }

        public Builder shift(Cell from, Cell to) {
            // All four converted values are computed before either set call, because transformRow
            // and transformCol both read the original row and column of the same cell.
            int fromRow = transformRow(from.getRow(), from.getColumn(), direction);
            int fromColumn = transformCol(from.getRow(), from.getColumn(), direction);
            int toRow = transformRow(to.getRow(), to.getColumn(), direction);
            int toColumn = transformCol(to.getRow(), to.getColumn(), direction);
            // The caller's Cell objects are overwritten, so after this call they hold board
            // coordinates, not view coordinates.
            from.set(fromRow, fromColumn);
            to.set(toRow, toColumn);
            commands.add(new Shift(from, to));
            hasChanges = true;
            return this;
        }

        /**
         * Converts target and every listed tile in place, then queues one Merge; the list is
         * stored as given, so later changes to it are visible at execute time.
         */
        public Builder merge(List<Tile> tiles, Tile target) {
            // Row and column are both taken from the unconverted target before setRow changes it.
            int row = transformRow(target.getRow(), target.getColumn(), direction);
            int column = transformCol(target.getRow(), target.getColumn(), direction);
            target.setRow(row);
            target.setColumn(column);
            // Each merged tile is converted too, so execute clears their board slots rather than
            // their view slots.
            for (int i = 0; i < tiles.size(); ++i) {
                Tile tile = tiles.get(i);
                row = transformRow(tile.getRow(), tile.getColumn(), direction);
                column = transformCol(tile.getRow(), tile.getColumn(), direction);
                tile.setRow(row);
                tile.setColumn(column);
            }
            commands.add(new Merge(tiles, target));
            hasChanges = true;
            return this;
        }

        /**
         * The live command list is passed on, so any step added to this Builder afterwards also
         * reaches the built command.
         */
        public MoveCommand build() {
            return new MoveCommand(listener, tiles, commands, hasChanges);
        }

        // Converts a position in the view rotated for the given direction back to board coordinates.
        private int transformRow(int i, int j, Direction direction) {
            // For view (i, j): WEST keeps (i, j); EAST mirrors the column, so on a 4-wide row view
            // (1, 0) becomes board (1, 3); NORTH swaps to (j, i); SOUTH gives row tiles.length - j
            // - 1 and column i, so on 4 rows view (1, 0) becomes board (3, 1). Diagonals read
            // table[i][j], e.g. SOUTHWEST view (0, 0) is board (2, 0).
            if (direction == Direction.WEST) {
                return i;
            } else if (direction == Direction.EAST) {
                return i;
            } else if (direction == Direction.NORTH) {
                return j;
            } else if (direction == Direction.SOUTH) {
                return tiles.length - j - 1;
            } else if (direction == Direction.SOUTHWEST) {
                // Diagonal lookups need j within view row i, whose length is 3, 4, 5, 4, 3 for i =
                // 0 to 4; outside that Java throws ArrayIndexOutOfBoundsException.
                return southwestCells[i][j].getRow();
            } else if (direction == Direction.NORTHEAST) {
                return northeastCells[i][j].getRow();
            } else if (direction == Direction.SOUTHEAST) {
                return southeastCells[i][j].getRow();
            } else if (direction == Direction.NORTHWEST) {
                return northwestCells[i][j].getRow();
            } else {
                // Any direction not handled above throws instead of returning a position.
                throw new RuntimeException();
            }
        }

        /**
         * Must receive the same original (i, j) as transformRow so that the two results name one
         * board cell.
         */
        private int transformCol(int i, int j, Direction direction) {
            if (direction == Direction.WEST) {
                return j;
            } else if (direction == Direction.EAST) {
                // Uses the length of board row i, so each row is mirrored within its own width.
                return tiles[i].length - j - 1;
            } else if (direction == Direction.NORTH) {
                return i;
            } else if (direction == Direction.SOUTH) {
                return i;
            } else if (direction == Direction.SOUTHWEST) {
                return southwestCells[i][j].getColumn();
            } else if (direction == Direction.NORTHEAST) {
                return northeastCells[i][j].getColumn();
            } else if (direction == Direction.SOUTHEAST) {
                return southeastCells[i][j].getColumn();
            } else if (direction == Direction.NORTHWEST) {
                return northwestCells[i][j].getColumn();
            } else {
                throw new RuntimeException();
            }
        }
    }

    // Lookup tables mapping the rotated view of the hexagonal board to board cells for the diagonal directions.
    private static final Cell[][] southwestCells = new Cell[][]{
            {
                    new Cell(2, 0),
                    new Cell(1, 0),
                    new Cell(0, 0),
            },
            {
                    new Cell(3, 0),
                    new Cell(2, 1),
                    new Cell(1, 1),
                    new Cell(0, 1),
            },
            {
                    new Cell(4, 0),
                    new Cell(3, 1),
                    new Cell(2, 2),
                    new Cell(1, 2),
                    new Cell(0, 2),
            },
            {
                    new Cell(4, 1),
                    new Cell(3, 2),
                    new Cell(2, 3),
                    new Cell(1, 3),
            },
            {
                    new Cell(4, 2),
                    new Cell(3, 3),
                    new Cell(2, 4),
            },
    };

    /**
     * Holds the same board cells as southwestCells row for row, in reverse order, e.g. row 0 here
     * is (0, 0), (1, 0), (2, 0) against (2, 0), (1, 0), (0, 0) there.
     */
    private static final Cell[][] northeastCells = new Cell[][]{
            {
                    new Cell(0, 0),
                    new Cell(1, 0),
                    new Cell(2, 0),
            },
            {
                    new Cell(0, 1),
                    new Cell(1, 1),
                    new Cell(2, 1),
                    new Cell(3, 0),
            },
            {
                    new Cell(0, 2),
                    new Cell(1, 2),
                    new Cell(2, 2),
                    new Cell(3, 1),
                    new Cell(4, 0),
            },
            {
                    new Cell(1, 3),
                    new Cell(2, 3),
                    new Cell(3, 2),
                    new Cell(4, 1),
            },
            {
                    new Cell(2, 4),
                    new Cell(3, 3),
                    new Cell(4, 2),
            }
    };

    /**
     * Each view row walks one line of board cells; row 2 runs from (4, 2) to (0, 0) through (2,
     * 2).
     */
    private static final Cell[][] southeastCells = new Cell[][]{
            {
                    new Cell(4, 0),
                    new Cell(3, 0),
                    new Cell(2, 0),
            },
            {
                    new Cell(4, 1),
                    new Cell(3, 1),
                    new Cell(2, 1),
                    new Cell(1, 0),
            },
            {
                    new Cell(4, 2),
                    new Cell(3, 2),
                    new Cell(2, 2),
                    new Cell(1, 1),
                    new Cell(0, 0),
            },
            {
                    new Cell(3, 3),
                    new Cell(2, 3),
                    new Cell(1, 2),
                    new Cell(0, 1),
            },
            {
                    new Cell(2, 4),
                    new Cell(1, 3),
                    new Cell(0, 2),
            }
    };

    /**
     * Each row lists the cells of the matching southeastCells row reversed, e.g. row 1 is (1, 0),
     * (2, 1), (3, 1), (4, 1) against (4, 1), (3, 1), (2, 1), (1, 0).
     */
    private static final Cell[][] northwestCells = new Cell[][]{
            {
                    new Cell(2, 0),
                    new Cell(3, 0),
                    new Cell(4, 0),
            },
            {
                    new Cell(1, 0),
                    new Cell(2, 1),
                    new Cell(3, 1),
                    new Cell(4, 1),
            },
            {
                    new Cell(0, 0),
                    new Cell(1, 1),
                    new Cell(2, 2),
                    new Cell(3, 2),
                    new Cell(4, 2),
            },
            {
                    new Cell(0, 1),
                    new Cell(1, 2),
                    new Cell(2, 3),
                    new Cell(3, 3),
            },
            {
                    new Cell(0, 2),
                    new Cell(1, 3),
                    new Cell(2, 4),
            }
    };
}
