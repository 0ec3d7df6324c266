/*
 * Supplies the classic defaults that the concrete modes extend. These are a 4 by 4 square board,
 * four directions, pairs of equal values merging, two starting tiles, spawned 2s and 4s, score
 * equal to summed values, and colours for powers of two up to 8192. Subclasses override only what
 * differs. HexRules, for example, replaces directions, group sizes and tile checks while reusing
 * sumValues, getScore and canMerge.
 */
package com.pritador.twentyfortyeight.game.rules;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.game.Direction;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractBaseRules extends Rules {
    /**
     * One unmodifiable list shared by all instances, so callers cannot change another mode's
     * directions.
     */
    private static final List<Direction> directions = Collections.unmodifiableList(
            Arrays.asList(Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH));

    @Override
    public int sumValues(List<Tile> tiles) {
        int sum = 0;
        // The size is read once; an empty list sums to 0.
        for (int i = 0, size = tiles.size(); i < size; ++i) {
            Tile tile = tiles.get(i);
            sum += tile.getValue();
        }
        return sum;
    }

    @Override
    public int getScore(List<Tile> tiles) {
        // Score equals the summed values, e.g. a group of 8 and 8 scores 16.
        return sumValues(tiles);
    }

    @Override
    public int spawnTileValue(Tile[][] tiles) {
        // Math.random returns a value in [0, 1), so a 2 spawns with probability 0.9 and a 4
        // otherwise; the board argument plays no part.
        return Math.random() < 0.9 ? 2 : 4;
    }

    @Override
    public boolean isFullGroup(List<Tile> tiles) {
        // With a maximum of 2, any two-tile list counts as full whatever its values.
        return tiles.size() == getMaxGroupSize();
    }

    @Override
    public boolean isValidGroup(List<Tile> tiles) {
        // The size bounds are checked before hasValidTiles runs; tile values are not compared
        // against each other here.
        return getMinGroupSize() <= tiles.size() && tiles.size() <= getMaxGroupSize() && hasValidTiles(tiles);
    }

    @Override
    public List<Direction> getDirections() {
        return directions;
    }

    @Override
    public int getNumStartTiles() {
        return 2;
    }

    @Override
    public int getTileColorRes(int tileValue) {
        // Values missing from the switch, such as 16384, fall back to android's black.
        switch (tileValue) {
            case 2:
                return R.color.lightGray;
            case 4:
                return R.color.darkGray;
            case 8:
                return R.color.orange;
            case 16:
                return R.color.green;
            case 32:
                return R.color.blue;
            case 64:
                return R.color.purple;
            case 128:
                return R.color.red;
            case 256:
                return R.color.darkBlue;
            case 512:
                return R.color.teal;
            case 1024:
                return R.color.brown;
            case 2048:
                return R.color.yellow;
            case 4096:
                return R.color.white;
            case 8192:
                return R.color.black;
            default:
                return android.R.color.black;
        }
    }

    @Override
    public boolean canMerge(int left, int right) {
        // Only equal values merge, e.g. 4 with 4 but not 4 with 8.
        return left == right;
    }

    @Override
    public int getNumTilesPerMove() {
        return 1;
    }

    @Override
    public int getDarkTileColorRes(int tileValue) {
        // Darker variants of the same value table, with the same android black fallback.
        switch (tileValue) {
            case 2:
                return R.color.mediumDarkGray;
            case 4:
                return R.color.mediumLightGray;
            case 8:
                return R.color.mediumDarkOrange;
            case 16:
                return R.color.mediumDarkGreen;
            case 32:
                return R.color.mediumDarkBlue;
            case 64:
                return R.color.mediumDarkPurple;
            case 128:
                return R.color.mediumDarkRed;
            case 256:
                return R.color.mediumBlue;
            case 512:
                return R.color.mediumDarkTeal;
            case 1024:
                return R.color.mediumTan;
            case 2048:
                return R.color.mediumDarkYellow;
            case 4096:
                return R.color.mediumLightWhite;
            case 8192:
                return R.color.mediumLightBlack;
            default:
                return android.R.color.black;
        }
    }

    @Override
    public int getRows() {
        return 4;
    }

    @Override
    public int getColumns() {
        return 4;
    }

    @Override
    protected boolean hasValidTiles(List<Tile> tiles) {
        // Accepts any values, so with groups fixed at 2 the size check alone decides validity.
        return true;
    }

    @Override
    public boolean hasMoveLimit() {
        return true;
    }

    @Override
    protected int getMinGroupSize() {
        return 2;
    }

    @Override
    protected int getMaxGroupSize() {
        return 2;
    }

    @Override
    public boolean usesCustomMerge() {
        return false;
    }

    @Override
    public boolean isHexagonal() {
        return false;
    }
}
