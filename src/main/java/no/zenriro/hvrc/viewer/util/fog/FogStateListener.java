package no.zenriro.hvrc.viewer.util.fog;

/**
 * Implemented by the fog action, its button and menu item, and the viewer coupling, so all of them
 * follow one on/off state.
 */
public interface FogStateListener {

    /**
     * This method notifies the listener that the fog is enabled or disabled
     */
    public void setFogState(boolean state);
}
