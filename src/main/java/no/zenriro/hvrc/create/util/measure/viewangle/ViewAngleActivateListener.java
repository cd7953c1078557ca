package no.zenriro.hvrc.create.util.measure.viewangle;

/**
 * Listener interface for listening to activation changes of the view angle tool
 * 
 */
public interface ViewAngleActivateListener {
	/**
	 * Called with true when the tool is shown in the scene, and false on hide, deactivation or
	 * removal. The same value may arrive more than once.
	 */
	public void setActive(ViewAngle va, boolean active);
}
