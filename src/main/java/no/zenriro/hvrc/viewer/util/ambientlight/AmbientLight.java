package no.zenriro.hvrc.viewer.util.ambientlight;

/**
 * The viewer's own ambient light, lighting all geometry evenly. A concrete subclass switches it
 * through setAmbientLightState.
 */
public abstract class AmbientLight implements AmbientLightStateListener {

	public AmbientLight() {

	}

}
