package no.zenriro.hvrc.viewer.util.headlight;

/**
 * A light that moves with the viewer and shines where the viewer looks. A concrete subclass
 * switches it through setHeadlightState.
 */
public abstract class Headlight implements HeadlightStateListener {

	public Headlight() {

	}

}
