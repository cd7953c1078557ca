package no.zenriro.hvrc.viewer.util.hudcompass;

/**
 * Implemented by the HUD compass, its action, button and menu item, and the viewer coupling, so
 * all of them follow one on/off state.
 */
public interface HUDCompassStateListener {

    /**
     * This method notifies the listener that the HUD compass is shown or hidden
     */
    public void setHUDCompassState(boolean hudCompassState);
}
