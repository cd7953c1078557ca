/*
 * Concrete LineStrip subclass that adds nothing to the inherited behaviour.
 */
package no.zenriro.hvrc.vreng.room;

public class SimpleLineStrip extends LineStrip {

	public SimpleLineStrip() {
	}
}
