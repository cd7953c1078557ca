package no.zenriro.hvrc.navigation.tools.fittoview.ui;

import javax.swing.JMenuItem;

/**
 * A fittoview menu item.
 * 
 * 
 */
public class FitToViewMenuItem extends JMenuItem {

	private FitToViewAction fitToViewAction;

	/**
	 * Instantiates a new FitToViewMenuItem and construct the menu item.
	 */
	public FitToViewMenuItem(FitToViewAction fitToViewAction) {
		this.fitToViewAction = fitToViewAction;
		if (fitToViewAction != null) {
			setAction(fitToViewAction);
			// Drops the action's small icon, so the menu shows the name only.
			setIcon(null);
		}
	}

	/**
	 * Gets the FitToViewAction.
	 * @return fitToViewAction.
	 */
	public FitToViewAction getFitToViewAction() {
		return fitToViewAction;
	}
}
