/*
 * Abstract base for straighteners; subclasses supply straighten() from StraightenListener.
 */
package no.zenriro.hvrc.navigation.tools.straighten;

public abstract class Straighten implements StraightenListener {

}
