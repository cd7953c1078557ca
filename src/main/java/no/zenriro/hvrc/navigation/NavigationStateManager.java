package no.zenriro.hvrc.navigation;

import java.awt.event.MouseEvent;

import no.zenriro.hvrc.navigation.navigation.NavigationHandler;

/**
 * Couples a navigation toolbar with a navigation handler: the mode chosen on the toolbar is
 * bound to the first mouse button of the handler, and the toolbar shows the modes the handler
 * reports.
 */
public class NavigationStateManager implements NavigationStateListener {

    private final NavigationHandler navigationHandler;

    /** Mode bound to the first mouse button */
    private int navigationState;

    /**
     * @param navigationHandler the handler to steer
     * @param navigationState the mode bound to the first mouse button at start
     */
    public NavigationStateManager(NavigationHandler navigationHandler, int navigationState) {
        this.navigationHandler = navigationHandler;
        setNavigationState(navigationState);
    }

    /**
     * Sets the toolbar that chooses the navigation mode. It is shown the current mode.
     */
    public void setToolbar(NavigationToolbar toolbar) {
        toolbar.setNavigationStateListener(this);
        navigationHandler.addNavigationStateListener(toolbar);
        toolbar.setNavigationState(navigationState);
    }

    /**
     * Binds the given mode to the first mouse button.
     */
    public void setNavigationState(int state) {
        navigationState = state;
        navigationHandler.setButtonNavigation(MouseEvent.BUTTON1_MASK, state);
    }
}
