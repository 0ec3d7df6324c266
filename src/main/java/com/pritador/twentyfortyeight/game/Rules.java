/*
 * Defines what every game mode must supply: merge and group rules, spawn values, board shape and
 * directions, screens, and string and colour resources. It also maps a mode's name to a fresh
 * instance of its rules class. gameNames lists the same seven names that fromName accepts, so an
 * entry taken from getGameNames can always be passed back to fromName.
 */
package com.pritador.twentyfortyeight.game;

import com.pritador.twentyfortyeight.game.rules.BaseRules;
import com.pritador.twentyfortyeight.game.rules.BlitzRules;
import com.pritador.twentyfortyeight.game.rules.FibonacciRules;
import com.pritador.twentyfortyeight.game.rules.HexRules;
import com.pritador.twentyfortyeight.game.rules.OneHundredFortyFourRules;
import com.pritador.twentyfortyeight.game.rules.OneSixThreeEightFourRules;
import com.pritador.twentyfortyeight.game.rules.TwoHundredFortyThreeRules;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public abstract class Rules implements Serializable {
    /**
     * Kept in display order, which differs from the switch order in fromName; a new mode has to be
     * added in both places.
     */
    private static final List<String> gameNames =
            Arrays.asList("2048", "243", "16384", "Hex", "Blitz", "Fibonacci", "144");

    public static Rules fromName(String gameName) {
        // Matching is exact and case-sensitive, and a null name makes the string switch throw
        // NullPointerException.
        switch (gameName) {
            case "2048":
                return new BaseRules();
            case "243":
                return new TwoHundredFortyThreeRules();
            case "Hex":
                return new HexRules();
            case "16384":
                return new OneSixThreeEightFourRules();
            case "144":
                return new OneHundredFortyFourRules();
            case "Blitz":
                return new BlitzRules();
            case "Fibonacci":
                return new FibonacciRules();
            default:
                // Any name outside the seven cases fails here rather than falling back to a
                // default mode.
                throw new RuntimeException("invalid game name: " + gameName);
        }
    }

    public static List<String> getGameNames() {
        // Returns the shared fixed-size list from Arrays.asList, on which add and remove throw
        // UnsupportedOperationException.
        return gameNames;
    }

    public abstract int sumValues(List<Tile> tiles);
    public abstract int getScore(List<Tile> tiles);

    public abstract int getNumStartTiles();
    public abstract int spawnTileValue(Tile[][] board);

    /**
     * hasValidTiles and the two group-size bounds are protected hooks that AbstractBaseRules
     * combines inside isValidGroup and isFullGroup.
     */
    protected abstract boolean hasValidTiles(List<Tile> tiles);
    public abstract boolean isFullGroup(List<Tile> tiles);
    public abstract boolean isValidGroup(List<Tile> tiles);
    public abstract boolean canMerge(int left, int right);

    public abstract int getNumTilesPerMove();
    protected abstract int getMinGroupSize();
    protected abstract int getMaxGroupSize();

    public abstract Class<?> getGameActivityClass();
    public abstract Class<?> getHowToPlayClass();
    public abstract int getTitleRes(boolean highScore);
    public abstract int getSubtitleRes(boolean highScore);

    public abstract int getTileColorRes(int tileValue);
    public abstract int getDarkTileColorRes(int tileValue);
    public abstract int getRecycledTileLimit(int tileValue);

    public abstract boolean isHexagonal();
    public abstract int getRows();
    public abstract int getColumns();

    public abstract List<Direction> getDirections();

    public abstract String getName();

    public abstract boolean hasMoveLimit();

    public abstract boolean usesCustomMerge();
}
