package no.zenriro.hvrc.viewer.util.backgroundcolor.ui;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Icon-only button for the action.
 */
public class BackgroundColorButton extends JButton {

	public BackgroundColorButton(BackgroundColorAction backgroundColorAction) {
		if (backgroundColorAction != null) {
			setAction(backgroundColorAction);
			// Clears the name that setAction copied in, so only the icon shows.
			setText("");
			setMargin(new Insets(0, 0, 0, 0));
		}
	}

}
