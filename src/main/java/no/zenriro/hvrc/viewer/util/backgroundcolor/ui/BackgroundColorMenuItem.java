package no.zenriro.hvrc.viewer.util.backgroundcolor.ui;

import javax.swing.JMenuItem;

/**
 * Text-only menu item for the action.
 */
public class BackgroundColorMenuItem extends JMenuItem {

	public BackgroundColorMenuItem(BackgroundColorAction backgroundColorAction) {
		if (backgroundColorAction != null) {
			setAction(backgroundColorAction);
			// Comes after setAction, which would otherwise put the action's icon on the item.
			setIcon(null);
		}
	}

}
