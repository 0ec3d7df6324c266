/*
 * Keeps the 4 by 4 board, spawns and equal-pair merging of AbstractBaseRules, but reports custom
 * merging and no move limit, and points to its own activity, help screen and time-left title
 * strings.
 */
package com.pritador.twentyfortyeight.game.rules;

import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;

public class BlitzRules extends AbstractBaseRules {
    @Override
    public boolean usesCustomMerge() {
        return true;
    }

    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.GameBlitzActivity.class;
    }

    @Override
    public Class<?> getHowToPlayClass() {
        return HowToPlayActivity.HowToPlayBlitzActivity.class;
    }

    @Override
    public boolean hasMoveLimit() {
        return false;
    }

    @Override
    public int getTitleRes(boolean highScore) {
        return highScore ? R.string.high_score_time_left : R.string.time_left;
    }

    @Override
    public int getSubtitleRes(boolean highScore) {
        return highScore ? R.string.high_scores_time_left : R.string.current_scores_time_left;
    }

    /**
     * Recycling keeps up to 8 tiles of 2, 6 of 4 and 4 of any other value.
     */
    @Override
    public int getRecycledTileLimit(int tileValue) {
        switch (tileValue) {
            case 2:
                return 8;
            case 4:
                return 6;
            default:
                return 4;
        }
    }

    @Override
    public String getName() {
        return "Blitz";
    }
}
