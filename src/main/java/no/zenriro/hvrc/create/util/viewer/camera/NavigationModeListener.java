package no.zenriro.hvrc.create.util.viewer.camera;

/**
 * Interface that, when implemented, allows components to be notified when the
 * navigation mode has changed.
 *
 */
public interface NavigationModeListener {
	
	// =========================================================================
    // INTERFACE METHODS
	// =========================================================================
	/**
	 * Notification that new navigation mode has been set.
	 * @param newMode new navigation mode.
	 */
	public void navigationModeChanged(CameraHandler.NavigationMode newMode);
}
