/*
 * Composite listener that forwards each mode change to its members, so a single registration can
 * update several widgets at once. Members are called in the order they were added, and duplicates
 * are called once per registration.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import java.util.ArrayList;

import no.zenriro.hvrc.navigation.tools.NavigationMode;

public class NavigationModeListenerGroup
		implements NavigationModeListener {

	private ArrayList<NavigationModeListener> navigationModeListeners =
			new ArrayList<NavigationModeListener>();

	public void addNavigationModeListener(NavigationModeListener navigationModeListener) {
		navigationModeListeners.add(navigationModeListener);
	}

	public void removeNavigationModeListener(NavigationModeListener navigationModeListener) {
		navigationModeListeners.remove(navigationModeListener);
	}

	@Override
	public void setNavigationMode(NavigationMode navigationMode) {
		// Members must not be added or removed from inside a callback, because the ArrayList
		// iterator would then fail.
		for (NavigationModeListener nml : navigationModeListeners) {
			nml.setNavigationMode(navigationMode);
		}
	}
}
