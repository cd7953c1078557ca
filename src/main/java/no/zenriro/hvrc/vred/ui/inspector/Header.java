/*
 * Title bar for an inspected item: an icon, the name centred in bold two points larger than the
 * default font, and a separator below. The text and the icon can be replaced later.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.vred.ui.IconFactory;

public class Header extends JPanel {

	private JLabel headerLbl;
	private JLabel iconLbl;

	public Header(String name, Class objectClass) {
		this(name, IconFactory.getIcon(objectClass));
	}

	public Header(String name, Icon icon) {
		super();
		headerLbl = new JLabel(name);
		headerLbl.setHorizontalAlignment(SwingConstants.CENTER);
		Font f = headerLbl.getFont();
		headerLbl.setFont(f.deriveFont(Font.BOLD, f.getSize()+2));
		
		iconLbl = new JLabel(icon);

		setLayout(new MigLayout("insets 5 5 5 5", "", ""));
		add(iconLbl);
		// Push and grow let the label take the spare width, so the text centres across the bar.
		add(headerLbl, "pushx, growx");
		add(new JSeparator(SwingConstants.HORIZONTAL), "south, gap 5 5 0 5");
	}

	public void setHeaderText(String text) {
		headerLbl.setText(text);
	}

	public void setIcon(Icon icon) {
		iconLbl.setIcon(icon);
	}

}
