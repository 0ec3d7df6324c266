/*
 * A board tile whose row and column can change through setters while its value has no setter, so a
 * tile with a new value has to be a new Tile.
 */
package com.pritador.twentyfortyeight.game;

/**
 * A tile on the board: its row, its column and its value. The fields are plain so that Gson can
 * store and restore a {@code Tile[][]} grid.
 */
public class Tile {

    private int row;
    private int column;
    private int value;

    public Tile(int row, int column, int value) {
        this.row = row;
        this.column = column;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getValue() {
        return value;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
