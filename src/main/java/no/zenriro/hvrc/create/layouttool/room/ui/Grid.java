/*
 * Declares an empty class with no fields or methods.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

public class Grid {
}
