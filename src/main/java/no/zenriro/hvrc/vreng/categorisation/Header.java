/*
 * Panel showing a title centred in bold at two points above the label's default font size, with
 * insets of 5 on each side and the label stretched across the panel width.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class Header extends JPanel {
	public Header(String title) {
		JLabel label = new JLabel(title);;
		label.setHorizontalAlignment(SwingConstants.CENTER);
		Font font = label.getFont();
		label.setFont(font.deriveFont(Font.BOLD, font.getSize() + 2));
		setLayout(new MigLayout("insets 5 5 5 5", "", ""));
		add(label, "pushx, growx");
	};
}
