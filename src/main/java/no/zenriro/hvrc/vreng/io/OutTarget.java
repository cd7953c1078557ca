/*
 * Output destinations; an item is written only for targets it lists.
 */
package no.zenriro.hvrc.vreng.io;

public enum OutTarget {
    PERSISTANSE,
    CLONE,
    NET,
    SAVE;
}
