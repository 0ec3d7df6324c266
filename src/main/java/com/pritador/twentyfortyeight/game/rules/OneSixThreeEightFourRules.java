/*
 * Defines the 16384 variant: a 5 by 5 board that returns 2 from getNumTilesPerMove, spawns 2 most
 * of the time and 4 otherwise, and accepts a group only if the base rules accept it and it holds
 * exactly two or four tiles. The remaining methods return fixed color, string and activity
 * resources for each power of two from 2 to 65536, plus a reuse limit per value. No state is
 * shared between calls.
 */
package com.pritador.twentyfortyeight.game.rules;

import android.support.annotation.StringRes;

import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;
import com.pritador.twentyfortyeight.game.Tile;

import java.util.List;

public class OneSixThreeEightFourRules extends AbstractBaseRules {

    @Override
    public String getName() {
        return "16384";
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
        return 2;
    }

    @Override
    public int getMaxGroupSize() {
        // The maximum allows 4, but isValidGroup below still rejects three-tile groups, so the
        // real sizes are 2 and 4.
        return 4;
    }

    @Override
    public int getNumTilesPerMove() {
        // Overrides the base count with 2 for this variant.
        return 2;
    }

    @Override
    public int spawnTileValue(Tile[][] grid) {
        // Math.random() returns a value in [0, 1), so about 96 spawns in 100 are 2 and the rest
        // are 4. A draw of 0.95 gives 2, and 0.97 gives 4. The grid is not consulted.
        return Math.random() < 0.96 ? 2 : 4;
    }

    @Override
    public boolean isValidGroup(List<Tile> tiles) {
        // The base check runs first and short-circuits, so the size test only applies to groups it
        // already accepts. A group of three that passes the base check still fails here, while
        // groups of two or four pass.
        return super.isValidGroup(tiles) && (tiles.size() == 2 || tiles.size() == 4);
    }

    @Override
    public Class<?> getGameActivityClass() {
        return GameActivity.Game16384Activity.class;
    }

    @Override
    public Class<?> getHowToPlayClass() {
        return HowToPlayActivity.HowToPlay16384Activity.class;
    }

    @Override
    public int getTileColorRes(int value) {
        // The sixteen cases cover every power of two from 2 to 65536. Each resource is picked per
        // value rather than derived from it, so a new value needs its own case. Anything else,
        // such as 1 or 131072, gets the platform black color.
        switch (value) {
            case 2:
                return R.color.tile_color_0x002;
            case 4:
                return R.color.tile_color_0x008;
            case 8:
                return R.color.tile_color_0x032;
            case 16:
                return R.color.tile_color_0x02a;
            case 32:
                return R.color.tile_color_0x026;
            case 64:
                return R.color.tile_color_0x018;
            case 128:
                return R.color.tile_color_0x080;
            case 256:
                return R.color.tile_color_0x024;
            case 512:
                return R.color.tile_color_0x001;
            case 1024:
                return R.color.tile_color_0x003;
            case 2048:
                return R.color.tile_color_0x048;
            case 4096:
                return R.color.tile_color_0x030;
            case 8192:
                return R.color.tile_color_0x02e;
            case 16384:
                return R.color.tile_color_0x009;
            case 32768:
                return R.color.tile_color_0x090;
            case 65536:
                return R.color.tile_color_0x010;
        }
        return android.R.color.black;
    }

    /**
     * Uses the same keys as getTileColorRes, but some dark suffixes differ from the light ones (8
     * uses 0x033 where the light tile uses 0x032). Unknown values also get black.
     */
    @Override
    public int getDarkTileColorRes(int value) {
        switch (value) {
            case 2:
                return R.color.tile_text_color_0x002;
            case 4:
                return R.color.tile_text_color_0x008;
            case 8:
                return R.color.tile_text_color_0x033;
            case 16:
                return R.color.tile_text_color_0x02b;
            case 32:
                return R.color.tile_text_color_0x027;
            case 64:
                return R.color.tile_text_color_0x018;
            case 128:
                return R.color.tile_text_color_0x081;
            case 256:
                return R.color.tile_text_color_0x024;
            case 512:
                return R.color.tile_text_color_0x001;
            case 1024:
                return R.color.tile_text_color_0x003;
            case 2048:
                return R.color.tile_text_color_0x048;
            case 4096:
                return R.color.tile_text_color_0x030;
            case 8192:
                return R.color.tile_text_color_0x02f;
            case 16384:
                return R.color.tile_text_color_0x009;
            case 32768:
                return R.color.tile_text_color_0x090;
            case 65536:
                return R.color.tile_text_color_0x010;
        }
        return android.R.color.black;
    }

    @StringRes
    @Override
    public int getTitleRes(boolean initialDisplay) {
        // When initialDisplay is true, the "current" title string is used; otherwise the plain
        // one.
        return initialDisplay ? R.string.title_current_16384 : R.string.title_16384;
    }

    @StringRes
    @Override
    public int getSubtitleRes(boolean initialDisplay) {
        // The subtitle uses the same initialDisplay choice as getTitleRes.
        return initialDisplay ? R.string.subtitle_current_16384 : R.string.subtitle_16384;
    }

    /**
     * 2 and 4 keep up to 8 tiles for reuse, and 8 and 16 keep 6. Every other value, including
     * unknown ones, keeps 4.
     */
    @Override
    public int getRecycledTileLimit(int value) {
        // For example, 32 and 65536 both fall to the default and keep 4.
        switch (value) {
            case 2:
            case 4:
                return 8;
            case 8:
            case 16:
                return 6;
            default:
                return 4;
        }
    }
}
