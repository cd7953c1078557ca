/*
 * Empty abstract class with no members.
 */
package no.zenriro.hvrc.vreng.logic.ui;

public abstract class RectangleNode {

}
