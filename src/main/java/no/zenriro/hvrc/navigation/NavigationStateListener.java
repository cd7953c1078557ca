package no.zenriro.hvrc.navigation;

/**
 * Listener of the navigation toolbar and its state manager. The states are the navigation modes
 * of no.zenriro.hvrc.navigation.navigation.NavigationHandler.
 */
public interface NavigationStateListener
    extends no.zenriro.hvrc.navigation.navigation.NavigationStateListener {
}
