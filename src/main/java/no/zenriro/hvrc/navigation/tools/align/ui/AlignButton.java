/*
 * Icon-only button for an AlignAction: the action supplies the icon, tooltip and handler, and the
 * text it sets is cleared.
 */
package no.zenriro.hvrc.navigation.tools.align.ui;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * AlignButton class.
 */
public class AlignButton extends JButton {
		
	/**
	 * AlignButton - Constructor for AlignButton.
	 */
	public AlignButton(AlignAction a) {

		super();

		if (a != null) {
			this.setAction(a);
			this.setText("");
			this.setSelected(false);
			this.setMargin(new Insets(0, 0, 0, 0));
		}

	}
}
