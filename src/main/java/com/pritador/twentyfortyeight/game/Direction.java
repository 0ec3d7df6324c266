package com.pritador.twentyfortyeight.game;

/** An enum representing the possible directions a move can take on the game board. */
public enum Direction {
  /**
   * Hexagonal boards use the four diagonals; NORTH and SOUTH need square boards.
   */
  WEST,
  NORTHWEST,
  NORTH,
  NORTHEAST,
  EAST,
  SOUTHEAST,
  SOUTH,
  SOUTHWEST
}
