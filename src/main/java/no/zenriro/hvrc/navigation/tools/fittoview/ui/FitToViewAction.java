package no.zenriro.hvrc.navigation.tools.fittoview.ui;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import no.zenriro.hvrc.navigation.tools.fittoview.FitToViewListener;

/**
 * The actionPerformed method of this class is called when the
 * fittoview button is pushed. Each listener will execute their
 * fittoview implementation.
 *
 */
public class FitToViewAction extends AbstractAction {

	/**
	 * Found on the class path through the thread's context class loader.
	 */
	private static final String FITTOVIEW_BUTTON = "no/zenriro/hvrc/navigation/tools/fittoview/ui/images/ButtonCenter.gif";

	private Vector fitToViewListeners;

	public FitToViewAction() {
		// load resources
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		ImageIcon fittoviewIcon = new ImageIcon(
				cl.getResource(FITTOVIEW_BUTTON));
		// Throws MissingResourceException if the bundle or the Fit_To_View key is missing.
		ResourceBundle rb = ResourceBundle
				.getBundle("no/zenriro/hvrc/navigation/tools/tools");
		// The same text is used for the label and the tooltip.
		final String fittoviewName = rb.getString("Fit_To_View");

		// set properties
		putValue(NAME, fittoviewName);
		putValue(SMALL_ICON, fittoviewIcon);
		putValue(SHORT_DESCRIPTION, fittoviewName);

		// set action vector
		fitToViewListeners = new Vector();
	}


	/**
	 * Notify all fittoview listeners that the fittoview button is pressed.
	 * The fittoview listeners can then implement their fittoview methods with 
	 * respect to this event.
	 */
	public void actionPerformed(ActionEvent e) {
		notifyFitToViewListeners();
	}

	/**
	 * Adds a fittoview listener.
	 * 
	 * @param fpfl
	 *            a fittoview listener.
	 */
	public void addFitToViewListener(FitToViewListener fpfl) {
		// There is no duplicate check, so a listener added twice is called twice. Removal drops
		// only one entry.
		fitToViewListeners.add(fpfl);
	}

	/**
	 * Removes a fittoview listener.
	 * 
	 * @param fpfl
	 *            the fittoview listener to be removed.
	 */
	public void removeFitToViewListener(FitToViewListener fpfl) {
		fitToViewListeners.remove(fpfl);
	}

	/**
	 * Notify all fittoview listeners that the fittoview button was
	 * pressed. The fittoview listeners can then implement their fittoview
	 * methods with respect to this event.
	 */
	private void notifyFitToViewListeners() {
		// The size is read again on every pass, so a listener added during notification is also
		// called.
		for (int i = 0; i < fitToViewListeners.size(); i++) {
			((FitToViewListener) fitToViewListeners.elementAt(i))
					.fitToView();
		}
	}

}
