package no.zenriro.hvrc.viewer.util.headlight;

/**
 * Implemented by the headlight, its action, button and menu item, and the viewer coupling, so
 * all of them follow one on/off state.
 */
public interface HeadlightStateListener {

    /**
     * This method notifies the listener that the headlight is turned on or off
     */
    public void setHeadlightState(boolean state);
}
