package com.pritador.twentyfortyeight.game.rules;

import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;

/**
 * Standard 2048 mode. Everything except activities, titles and recycled tile limits comes from
 * AbstractBaseRules.
 */
public class BaseRules extends AbstractBaseRules {
    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.Game2048Activity.class;
    }

    @Override
    public Class<?> getHowToPlayClass() {
        return HowToPlayActivity.HowToPlay2048Activity.class;
    }

    @Override
    public int getTitleRes(boolean highScore) {
        return highScore ? R.string.best_score : R.string.current_score;
    }

    @Override
    public int getSubtitleRes(boolean highScore) {
        return highScore ? R.string.top_scores : R.string.current_scores;
    }

    @Override
    public int getRecycledTileLimit(int tileValue) {
        // Up to 8 tiles of 2, 6 of 4 and 4 of every larger value are kept for reuse.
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
        // Must equal the "2048" key in Rules.fromName.
        return "2048";
    }
}
