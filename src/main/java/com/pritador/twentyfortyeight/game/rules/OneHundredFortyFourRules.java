/*
 * Defines the 144 variant: a 5 by 5 board that starts with two tiles, spawns only 1s, and allows
 * groups of 2 to 5 tiles, which score the sum of their values only when every value divides 144.
 * The other methods return fixed color, string and activity resources, plus a flat reuse limit.
 * They keep no state, so they can be called in any order.
 */
package com.pritador.twentyfortyeight.game.rules;

import android.support.annotation.StringRes;

import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;
import com.pritador.twentyfortyeight.game.Tile;

import java.util.List;

public class OneHundredFortyFourRules extends AbstractBaseRules {

    @Override
    public String getName() {
        return "144";
    }

    @Override
    public int getRows() {
        return 5;
    }

    @Override
    public int getColumns() {
        return 5;
    }

    @Override
    public int getNumStartTiles() {
        return 2;
    }

    @Override
    public int getMinGroupSize() {
        return 2;
    }

    @Override
    public int getMaxGroupSize() {
        return 5;
    }

    @Override
    public int getScore(List<Tile> tiles) {
        // The values are summed, but the first value that fails the check below makes the whole
        // group score 0. For tiles 4 and 8, both divide 144, so the score is 12. For tiles 4 and
        // 5, 144 % 5 is 4, so the result is 0. An empty list scores 0.
        int score = 0;
        for (int i = 0; i < tiles.size(); i++) {
            int value = tiles.get(i).getValue();
            // A group containing a value that does not divide 144 scores nothing.
            if (144 % value != 0 || value > 144 && value % 144 != 0) {
                return 0;
            }
            score += value;
        }
        return score;
    }

    @Override
    public int spawnTileValue(Tile[][] grid) {
        // The grid is not consulted: every spawned tile has value 1.
        return 1;
    }

    @Override
    public boolean usesCustomMerge() {
        return true;
    }

    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.Game144Activity.class;
    }

    @Override
    public Class<?> getHowToPlayClass() {
        return HowToPlayActivity.HowToPlay144Activity.class;
    }

    @Override
    public int getTileColorRes(int value) {
        // The fifteen cases are exactly the divisors of 144, and each has its own color resource.
        // Any other value, such as 5 or 288, falls through to tile_color_0x000, so a new tile
        // value needs its own case here.
        switch (value) {
            case 1:
                return R.color.tile_color_0x001;
            case 2:
                return R.color.tile_color_0x002;
            case 3:
                return R.color.tile_color_0x003;
            case 4:
                return R.color.tile_color_0x004;
            case 6:
                return R.color.tile_color_0x006;
            case 8:
                return R.color.tile_color_0x008;
            case 9:
                return R.color.tile_color_0x009;
            case 12:
                return R.color.tile_color_0x00c;
            case 16:
                return R.color.tile_color_0x010;
            case 18:
                return R.color.tile_color_0x012;
            case 24:
                return R.color.tile_color_0x018;
            case 36:
                return R.color.tile_color_0x024;
            case 48:
                return R.color.tile_color_0x030;
            case 72:
                return R.color.tile_color_0x048;
            case 144:
                return R.color.tile_color_0x090;
        }
        return R.color.tile_color_0x000;
    }

    @Override
    public int getDarkTileColorRes(int value) {
        // This switch matches getTileColorRes case for case, picking the text color resource with
        // the same suffix. Unlisted values fall back to tile_text_color_0x000, so the two switches
        // must be edited together.
        switch (value) {
            case 1:
                return R.color.tile_text_color_0x001;
            case 2:
                return R.color.tile_text_color_0x002;
            case 3:
                return R.color.tile_text_color_0x003;
            case 4:
                return R.color.tile_text_color_0x004;
            case 6:
                return R.color.tile_text_color_0x006;
            case 8:
                return R.color.tile_text_color_0x008;
            case 9:
                return R.color.tile_text_color_0x009;
            case 12:
                return R.color.tile_text_color_0x00c;
            case 16:
                return R.color.tile_text_color_0x010;
            case 18:
                return R.color.tile_text_color_0x012;
            case 24:
                return R.color.tile_text_color_0x018;
            case 36:
                return R.color.tile_text_color_0x024;
            case 48:
                return R.color.tile_text_color_0x030;
            case 72:
                return R.color.tile_text_color_0x048;
            case 144:
                return R.color.tile_text_color_0x090;
        }
        return R.color.tile_text_color_0x000;
    }

    @StringRes
    @Override
    public int getTitleRes(boolean initialDisplay) {
        // When initialDisplay is true, the "current" variant of the title string is used;
        // otherwise the plain one.
        return initialDisplay ? R.string.title_current_144 : R.string.title_144;
    }

    @StringRes
    @Override
    public int getSubtitleRes(boolean initialDisplay) {
        // The subtitle uses the same initialDisplay choice as getTitleRes.
        return initialDisplay ? R.string.subtitle_current_144 : R.string.subtitle_144;
    }

    /**
     * Up to 10 tiles of every value are kept for reuse.
     */
    @Override
    public int getRecycledTileLimit(int value) {
        return 10;
    }
}
