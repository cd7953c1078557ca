package no.zenriro.hvrc.create.util.viewer.camera;

/**
 * Interface that, when implemented, allows components to be notified when the
 * perspective mode has changed.
 *
 */
public interface PerspectiveModeListener {
	
	// =========================================================================
    // INTERFACE METHODS
	// =========================================================================
	/**
	 * Notification that new perspective mode has been set.
	 * @param perspectiveMode new perspective mode
	 */
	public void setPerspectiveMode(boolean perspectiveMode);
}
