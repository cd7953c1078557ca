package no.zenriro.hvrc.viewer;

import java.util.ArrayList;

import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.navigation.tools.ui.NavigationModeListener;

/**
 * An abstract base class for viewer classes.
 * <p>
 * This abstract class only provides implementation of methods to add and remove
 * NavigationModeListener instances, the rest of the methods are left to be
 * implemented by a subclass.
 * 
 * 
 * @see GenericViewerInterface
 */
public abstract class GenericViewer
		implements GenericViewerInterface, NavigationModeListener {

	/** List of listeners to navigation mode changes. */
	private ArrayList<NavigationModeListener> navigationModeListeners = new ArrayList<NavigationModeListener>();

	/**
	 * Create a new GenericViewer instance.
	 * <p>
	 * The configuration parameter object shall be of viewer engine specific
	 * type. The parameter is then passed to configureViewer(Object)
	 * 
	 * @param configuration
	 *            a configuration parameter object that enables the configuration of the new
	 *            viewer.
	 */
	public GenericViewer(Object configuration) {
		// This runs before any subclass field initializer or constructor body, so an override of
		// configureViewer must not rely on subclass state. The listener list of this class already
		// exists at this point.
		configureViewer(configuration);		
	}

	/**
	 * Configure a new viewer.
	 * <p>
	 * The configuration parameter object shall be of viewer engine specific
	 * type.
	 * 
	 * @param configuration
	 *            a configuration parameter object that enables the configuration of the new
	 *            viewer.
	 * @returns true if method succeeds and false if it fails.
	 */
	protected abstract boolean configureViewer(Object configuration);

	/**
	 * Add a NavigationModeListener. Each time the navigationMode changes the
	 * method setNavigationMode(NavigationMode) is called on the
	 * NavigationModeListeners.
	 * 
	 * @param listener :
	 *            the NavigationModeListener to be added.
	 */
	public void addNavigationModeListener(NavigationModeListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice. A null entry makes the
		// next notification throw NullPointerException.
		navigationModeListeners.add(listener);
	}

	/**
	 * Remove a NavigationModeListener. Each time the navigationMode changes the
	 * method setNavigationMode(NavigationMode) is called on the
	 * NavigationModeListeners.
	 * 
	 * @param listener :
	 *            the NavigationModeListener that shall be removed.
	 */
	public void removeNavigationModeListener(NavigationModeListener listener) {
		// This removes only the first entry equal to the listener. An absent listener is ignored.
		navigationModeListeners.remove(listener);
	}

	/**
	 * Calls the method setNavigationMode(NavigationMode) on each of the
	 * NavigationModeListeners.
	 * 
	 * @param navigationMode :
	 *            the new navigationMode.
	 */
	protected void notifyNavigationModeListeners(NavigationMode navigationMode) {
		// Listeners are called in the order they were added. Adding or removing a listener from
		// inside setNavigationMode makes this loop throw ConcurrentModificationException.
		for (NavigationModeListener listener : navigationModeListeners) {
			listener.setNavigationMode(navigationMode);
		}
	}
}
