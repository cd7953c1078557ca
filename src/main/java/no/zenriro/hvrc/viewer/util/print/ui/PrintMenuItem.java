package no.zenriro.hvrc.viewer.util.print.ui;

import javax.swing.JMenuItem;

public class PrintMenuItem extends JMenuItem {

	/**
	 * Creats a new <code>PrintMenuItem</code> with a
	 * <code>PrintAction</code> as the <code>Action</code>.
	 * @param printAction  the <code>PrintAction</code> to be associated with this menu item
	 */
    public PrintMenuItem(PrintAction printAction) {
		if (printAction != null) {
			this.setAction(printAction);
			// Text only in the menu; the action's accelerator still applies.
			this.setIcon(null);
		}
    }

}
