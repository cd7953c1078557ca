package no.zenriro.hvrc.viewer.util.hudcompass;

/**
 * A compass shown in a corner of the view, pointing north (-Z of the world) as the viewer
 * turns. A concrete subclass shows and hides it through setHUDCompassState.
 */
public abstract class HUDCompass implements HUDCompassStateListener {

	public HUDCompass() {

	}

}
