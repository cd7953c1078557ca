package no.zenriro.hvrc.utils.j3d.lights;

/**
 * All listeners to light enablement should implement this interface.
 * 
 */
public interface LightEnableListener {

	/**
	 * Tells if all lights in this LightHandler group should be on or off.
	 * @param on - A boolean that returns true iff all scene lights should
	 * be on.
	 */
	public void switchLightOn(boolean on);
	
}
