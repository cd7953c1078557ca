/*
 * Notified when the camera enters a manikin's view and leaves it.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

public interface ManikinNavigationModeListener {
	void activateManikinView();
	void resumePreviousNavigationMode();
}
