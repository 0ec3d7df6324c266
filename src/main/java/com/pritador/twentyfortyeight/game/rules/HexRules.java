/*
 * Plays on a 5 by 5 grid flagged as hexagonal, moving in six directions with no plain north or
 * south. It spawns 1s five times in six and 3s otherwise. Groups hold two or three tiles: three 1s
 * form a group, any other value groups in pairs, and pairs may contain no 1s. Equality of values
 * still comes from the inherited canMerge, and the score is the inherited sum. MoveCommand.Builder
 * converts EAST and WEST by arithmetic and the four diagonals through its lookup tables.
 */
package com.pritador.twentyfortyeight.game.rules;

import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;
import com.pritador.twentyfortyeight.game.Direction;
import com.pritador.twentyfortyeight.game.Tile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HexRules extends AbstractBaseRules {
    /**
     * Unmodifiable and shared by all instances; it replaces the four square-board directions from
     * AbstractBaseRules.
     */
    private static final List<Direction> directions = Collections.unmodifiableList(Arrays.asList(Direction.EAST,
            Direction.WEST, Direction.SOUTHEAST, Direction.SOUTHWEST,
            Direction.NORTHEAST, Direction.NORTHWEST));

    @Override
    public boolean usesCustomMerge() {
        return true;
    }

    // A pair of equal tiles other than 1 is complete; otherwise a group needs the maximum size.
    @Override
    public boolean isFullGroup(List<Tile> tiles) {
        // Traces: 3 and 3 gives true; 1 and 1 gives false, and since 2 is below the maximum of 3
        // it is not full either; 3 and 6 gives false.
        if (tiles.size() == 2) {
            int first = tiles.get(0).getValue();
            int second = tiles.get(1).getValue();
            return first == second && first != 1;
        }
        // Any three tiles count as full here; whether their values are allowed is judged by
        // hasValidTiles.
        return tiles.size() == getMaxGroupSize();
    }

    @Override
    public int getMaxGroupSize() {
        // The maximum of 3 exists only for the three-1s group; every other value is kept to pairs
        // by hasValidTiles.
        return 3;
    }

    @Override
    public int getMinGroupSize() {
        return 2;
    }

    // Three tiles must all be 1s; smaller groups must contain no 1s.
    @Override
    protected boolean hasValidTiles(List<Tile> tiles) {
        int numTiles = tiles.size();
        // Traces: 1, 1, 1 passes; 1, 1, 3 fails on the 3.
        if (numTiles == 3) {
            for (int i = 0; i < numTiles; ++i) {
                if (tiles.get(i).getValue() != 1) {
                    return false;
                }
            }
        } else {
            // Covers pairs, where 3 and 1 or 1 and 1 fail; sizes 0 and 1 also land here but
            // isValidGroup rejects them on size first.
            for (int i = 0; i < numTiles; ++i) {
                if (tiles.get(i).getValue() == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int spawnTileValue(Tile[][] tiles) {
        // 5.0 / 6 is a double division; the integer 5 / 6 would be 0 and would always spawn a 3.
        return Math.random() < 5.0 / 6 ? 1 : 3;
    }

    @Override
    public List<Direction> getDirections() {
        return directions;
    }

    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.GameHexActivity.class;
    }

    @Override
    public Class<?> getHowToPlayClass() {
        return HowToPlayActivity.HowToPlayHexActivity.class;
    }

    @Override
    public int getTitleRes(boolean highScore) {
        return highScore ? R.string.high_score_hex : R.string.current_score_hex;
    }

    @Override
    public int getSubtitleRes(boolean highScore) {
        return highScore ? R.string.high_scores_hex : R.string.current_scores_hex;
    }

    @Override
    public boolean isHexagonal() {
        // Marks the board as hexagonal, which matches the diagonal directions returned by
        // getDirections.
        return true;
    }

    @Override
    public int getTileColorRes(int tileValue) {
        // Values start at 1 and then double from 3 upward; anything else falls back to android's
        // black.
        switch (tileValue) {
            case 1:
                return R.color.teal;
            case 3:
                return R.color.orange;
            case 6:
                return R.color.green;
            case 12:
                return R.color.pink;
            case 24:
                return R.color.lightGray;
            case 48:
                return R.color.darkGray;
            case 96:
                return R.color.black;
            case 192:
                return R.color.blue;
            case 384:
                return R.color.cyan;
            case 768:
                return R.color.purple;
            case 1536:
                return R.color.white;
            case 3072:
                return R.color.navy;
            case 6144:
                return R.color.red;
            case 12288:
                return R.color.darkBlue;
            case 24576:
                return R.color.magenta;
            default:
                return android.R.color.black;
        }
    }

    /**
     * Five columns and five rows, matching the five view rows of the diagonal tables in
     * MoveCommand.
     */
    @Override
    public int getColumns() {
        return 5;
    }

    @Override
    public int getRecycledTileLimit(int tileValue) {
        // Recycling keeps up to 8 tiles of 1, 6 of 3 and 4 of any other value.
        switch (tileValue) {
            case 1:
                return 8;
            case 3:
                return 6;
            default:
                return 4;
        }
    }

    @Override
    public String getName() {
        return "Hex";
    }

    @Override
    public int getDarkTileColorRes(int tileValue) {
        // Darker variants keyed by the same values as getTileColorRes.
        switch (tileValue) {
            case 1:
                return R.color.mediumDarkTeal;
            case 3:
                return R.color.mediumDarkOrange;
            case 6:
                return R.color.mediumDarkGreen;
            case 12:
                return R.color.mediumPink;
            case 24:
                return R.color.mediumDarkGray;
            case 48:
                return R.color.mediumLightGray;
            case 96:
                return R.color.mediumLightBlack;
            case 192:
                return R.color.mediumDarkBlue;
            case 384:
                return R.color.mediumDarkPurple;
            case 768:
                return R.color.mediumPurple;
            case 1536:
                return R.color.mediumLightWhite;
            case 3072:
                return R.color.mediumNavy;
            case 6144:
                return R.color.mediumDarkRed;
            case 12288:
                return R.color.mediumBlue;
            case 24576:
                return R.color.mediumMagenta;
            default:
                return android.R.color.black;
        }
    }

    @Override
    public int getRows() {
        return 5;
    }
}
