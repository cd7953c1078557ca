package no.zenriro.hvrc.viewer.util.ambientlight;

/**
 * Implemented by the ambient light, its action, button and menu item, and the viewer coupling, so
 * all of them follow one on/off state.
 */
public interface AmbientLightStateListener {

    /**
     * This method notifies the listener that the ambient light is turned on or off
     */
    public void setAmbientLightState(boolean state);
}
