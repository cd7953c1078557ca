/*
 * Builds a button whose icon comes from the system class loader and whose tooltip is the
 * "Layout_Notes" entry of a resource bundle, with zero margins so the button hugs the icon.
 */
package no.zenriro.hvrc.create.util.viewer.info;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button showing an information icon with a layout notes tooltip.
 * 
 */
public class InfoButton extends JButton {

	public InfoButton() {
		this.setIcon(new ImageIcon(ClassLoader.getSystemResource(
				"no/zenriro/hvrc/create/util/viewer/images/Information24.gif")));
		this.setToolTipText(ResourceBundle.getBundle(
				"no/zenriro/hvrc/create/util/util").getString("Layout_Notes"));
		this.setMargin(new Insets(0, 0, 0, 0));
	}
}
