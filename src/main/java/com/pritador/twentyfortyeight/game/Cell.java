/*
 * A mutable board position; set rewrites the row and the column together, so a single instance can
 * follow a tile as its coordinates change.
 */
package com.pritador.twentyfortyeight.game;

/**
 * A position on the board. MoveCommand rewrites cells in place through {@link #set(int, int)}.
 */
public class Cell {

    private int row;
    private int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public void set(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /** Gives "(row, column)", as read by MoveCommand's log line. */
    @Override
    public String toString() {
        return "(" + row + ", " + column + ")";
    }
}
