/*
 * Defines the 243 variant: a 5 by 5 board where every group must hold exactly three tiles, and new
 * tiles are 1 nine times in ten and 3 otherwise. The other methods return fixed color, string and
 * activity resources for the powers of three from 1 to 729, with black for any other value, plus a
 * reuse limit per value.
 */
package com.pritador.twentyfortyeight.game.rules;

import android.support.annotation.StringRes;

import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;
import com.pritador.twentyfortyeight.game.Tile;

public class TwoHundredFortyThreeRules extends AbstractBaseRules {

    @Override
    public String getName() {
        return "243";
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
    public int getMinGroupSize() {
        return 3;
    }

    @Override
    public int getMaxGroupSize() {
        // The minimum and maximum are both 3, so a group of two or four tiles is out of range.
        return 3;
    }

    @Override
    public int spawnTileValue(Tile[][] grid) {
        // A draw below 0.9 gives 1, so about nine spawns in ten are 1. A draw of 0.93 gives 3. The
        // grid is ignored.
        return Math.random() < 0.9 ? 1 : 3;
    }

    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.Game243Activity.class;
    }

    @Override
    public Class<?> getHowToPlayClass() {
        return HowToPlayActivity.HowToPlay243Activity.class;
    }

    @Override
    public int getTileColorRes(int value) {
        // There are seven cases: 1, 3, 9, 27, 81, 243 and 729. A value such as 2 or 2187 gets the
        // platform black color.
        switch (value) {
            case 1:
                return R.color.tile_color_0x001;
            case 3:
                return R.color.tile_color_0x034;
            case 9:
                return R.color.tile_color_0x02e;
            case 27:
                return R.color.tile_color_0x030;
            case 81:
                return R.color.tile_color_0x004;
            case 243:
                return R.color.tile_color_0x010;
            case 729:
                return R.color.tile_color_0x090;
        }
        return android.R.color.black;
    }

    @Override
    public int getDarkTileColorRes(int value) {
        // This switch uses the same seven keys as getTileColorRes, but the text suffixes for 3 and
        // 9 differ from the tile ones, so the two switches must be edited together.
        switch (value) {
            case 1:
                return R.color.tile_text_color_0x001;
            case 3:
                return R.color.tile_text_color_0x035;
            case 9:
                return R.color.tile_text_color_0x02f;
            case 27:
                return R.color.tile_text_color_0x030;
            case 81:
                return R.color.tile_text_color_0x004;
            case 243:
                return R.color.tile_text_color_0x010;
            case 729:
                return R.color.tile_text_color_0x090;
        }
        return android.R.color.black;
    }

    @StringRes
    @Override
    public int getTitleRes(boolean initialDisplay) {
        // When initialDisplay is true, the "current" title string is used; otherwise the plain
        // one.
        return initialDisplay ? R.string.title_current_243 : R.string.title_243;
    }

    @StringRes
    @Override
    public int getSubtitleRes(boolean initialDisplay) {
        return initialDisplay ? R.string.subtitle_current_243 : R.string.subtitle_243;
    }

    /**
     * 1 keeps up to 8 tiles for reuse, and 3 and 9 keep 6. Every larger or unknown value keeps 4.
     */
    @Override
    public int getRecycledTileLimit(int value) {
        switch (value) {
            case 1:
                return 8;
            case 3:
            case 9:
                return 6;
            default:
                return 4;
        }
    }
}
