/*
 * Abstract base: subclasses supply print(boolean), invoked when printing is requested.
 */
package no.zenriro.hvrc.viewer.util.print;

public abstract class Print implements PrintListener {

}
