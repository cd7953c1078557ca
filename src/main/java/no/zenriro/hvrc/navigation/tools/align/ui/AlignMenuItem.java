/*
 * Menu item for an AlignAction that shows the action's label but drops its icon, and keeps the
 * action so callers can get it back.
 */
package no.zenriro.hvrc.navigation.tools.align.ui;

import javax.swing.JMenuItem;

/**
 * AlignMenuItem class.
 */
public class AlignMenuItem extends JMenuItem {

	private AlignAction alignAction;
		
	/**
	 * AlignMenuItem - Constructor for AlignMenuItem.
	 */
	public AlignMenuItem(AlignAction a) {

		super();

		alignAction = a;
		if (a != null) {
			this.setAction(a);
			this.setIcon(null);
		}

	}
		
	public AlignAction getAlignAction() {
		return alignAction;
	}
}
