/*
 * Spawns 1s and 2s, and two tiles merge when their values are neighbouring terms of the Fibonacci
 * sequence rather than equal. Board size, directions, pair grouping and summed scoring come from
 * AbstractBaseRules. The colour tables cover terms from 1 to 17711 and fall back to android's
 * black beyond that.
 */
package com.pritador.twentyfortyeight.game.rules;

import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;
import com.pritador.twentyfortyeight.game.Tile;

public class FibonacciRules extends AbstractBaseRules {
    @Override
    public int spawnTileValue(Tile[][] tiles) {
        // Spawns a 1 with probability 0.9 and a 2 otherwise; the two spawn values already merge
        // with each other, since 1 and 2 are adjacent terms.
        return Math.random() < 0.9 ? 1 : 2;
    }

    // Two values merge when they are consecutive Fibonacci numbers.
    @Override
    public boolean canMerge(int left, int right) {
        // Sorting the pair makes the argument order irrelevant.
        int min = Math.min(left, right);
        int max = Math.max(left, right);
        int fibA = 1;
        int fibB = 1;
        // Walks pairs of terms until fibB reaches max: for 3 and 5 the pairs run (1, 1), (1, 2),
        // (2, 3), (3, 5) and then stop.
        while (fibB < max) {
            int fibTemp = fibA + fibB;
            fibA = fibB;
            fibB = fibTemp;
        }
        // Two 1s pass because the loop never runs when max is 1. Two 2s fail because the walk
        // stops at (1, 2). A non-term such as 4 fails because the walk jumps from (2, 3) to (3,
        // 5).
        return fibA == min && fibB == max;
    }

    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.GameFibonacciActivity.class;
    }

    @Override
    public Class<?> getHowToPlayClass() {
        return HowToPlayActivity.HowToPlayFibonacciActivity.class;
    }

    @Override
    public int getTitleRes(boolean highScore) {
        return highScore ? R.string.high_score_fibonacci : R.string.current_score_fibonacci;
    }

    @Override
    public int getSubtitleRes(boolean highScore) {
        return highScore ? R.string.high_scores_fibonacci : R.string.current_scores_fibonacci;
    }

    @Override
    public boolean usesCustomMerge() {
        // Flags custom merging, since merged values are not double a single tile.
        return true;
    }

    /**
     * One colour per sequence term; any other value falls back to android's black.
     */
    @Override
    public int getTileColorRes(int tileValue) {
        switch (tileValue) {
            case 1:
                return R.color.coral;
            case 2:
                return R.color.olive;
            case 3:
                return R.color.green;
            case 5:
                return R.color.pink;
            case 8:
                return R.color.black;
            case 13:
                return R.color.darkGray;
            case 21:
                return R.color.lightGray;
            case 34:
                return R.color.maroon;
            case 55:
                return R.color.navy;
            case 89:
                return R.color.red;
            case 144:
                return R.color.darkBlue;
            case 233:
                return R.color.magenta;
            case 377:
                return R.color.teal;
            case 610:
                return R.color.brown;
            case 987:
                return R.color.yellow;
            case 1597:
                return R.color.gold;
            case 2584:
                return R.color.blue;
            case 4181:
                return R.color.cyan;
            case 6765:
                return R.color.purple;
            case 10946:
                return R.color.darkPurple;
            case 17711:
                return R.color.white;
            default:
                return android.R.color.black;
        }
    }

    @Override
    public int getRecycledTileLimit(int tileValue) {
        // Every value keeps up to 8 tiles for reuse.
        switch (tileValue) {
            case 1:
                return 8;
            case 2:
                return 8;
            default:
                return 8;
        }
    }

    @Override
    public int getDarkTileColorRes(int tileValue) {
        // Darker variants keyed by the same terms as getTileColorRes.
        switch (tileValue) {
            case 1:
                return R.color.mediumCoral;
            case 2:
                return R.color.mediumOlive;
            case 3:
                return R.color.mediumDarkGreen;
            case 5:
                return R.color.mediumPink;
            case 8:
                return R.color.mediumLightBlack;
            case 13:
                return R.color.mediumLightGray;
            case 21:
                return R.color.mediumDarkGray;
            case 34:
                return R.color.mediumMaroon;
            case 55:
                return R.color.mediumNavy;
            case 89:
                return R.color.mediumDarkRed;
            case 144:
                return R.color.mediumBlue;
            case 233:
                return R.color.mediumMagenta;
            case 377:
                return R.color.mediumDarkTeal;
            case 610:
                return R.color.mediumTan;
            case 987:
                return R.color.mediumDarkYellow;
            case 1597:
                return R.color.mediumGold;
            case 2584:
                return R.color.mediumDarkBlue;
            case 4181:
                return R.color.mediumCyan;
            case 6765:
                return R.color.mediumDarkPurple;
            case 10946:
                return R.color.mediumPurple;
            case 17711:
                return R.color.mediumLightWhite;
            default:
                return android.R.color.black;
        }
    }

    @Override
    public String getName() {
        return "Fibonacci";
    }
}
