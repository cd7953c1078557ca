package no.zenriro.hvrc.navigation.navigation;

/**
 * Receives the navigation state of a NavigationHandler (one of its *_MODE values) whenever it
 * changes, e.g. while a mouse button bound to another mode is held down.
 */
public interface NavigationStateListener {

    /**
     * The navigation state has changed to the given mode.
     */
    public void setNavigationState(int state);
}
