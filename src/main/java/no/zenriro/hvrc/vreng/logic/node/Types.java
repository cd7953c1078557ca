/*
 * Declares an empty class with no fields or methods.
 */
package no.zenriro.hvrc.vreng.logic.node;

public class Types {
}
