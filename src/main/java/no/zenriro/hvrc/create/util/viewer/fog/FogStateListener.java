package no.zenriro.hvrc.create.util.viewer.fog;

/**
 * Interface defining the method definitions required for any fog implementation to
 * be enabled in a 3D view. 
 * 
 */
public interface FogStateListener {
	
	// =========================================================================
    // INTERFACE METHODS
	// =========================================================================
	/**
     * Change fog state (on/off)
     * @param turnOn true - turn fog on, else off
     */
	public void setFogState(boolean turnOn);
}
