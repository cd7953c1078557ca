package no.zenriro.hvrc.viewer.util.backgroundcolor;

/**
 * Has no members of its own, so a concrete subclass has to supply setBackgroundColor from the
 * listener interface.
 */
public abstract class BackgroundColor implements BackgroundColorListener {

	public BackgroundColor() {

	}

}
