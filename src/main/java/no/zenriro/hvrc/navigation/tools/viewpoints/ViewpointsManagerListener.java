package no.zenriro.hvrc.navigation.tools.viewpoints;

/**
 * Called synchronously for each event, inside the manager method that caused it.
 */
public interface ViewpointsManagerListener {

    /**
     * Receivers of ViewpointsManagerEvent events must implement this interface.
     *
     * @param event
     */
    void setViewpointsManagerEvent(ViewpointsManagerEvent event);
}
