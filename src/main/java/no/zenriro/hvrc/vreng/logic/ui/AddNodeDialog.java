/*
 * Declares an empty class that has no fields, methods or behaviour.
 */
package no.zenriro.hvrc.vreng.logic.ui;

public class AddNodeDialog {
}
