package no.zenriro.hvrc.vred.ui.inspector;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that stacks its children top to bottom in the order added, each at its preferred height
 * and stretched to the panel's width.
 */
public class VerticalListPanel extends JPanel {

	public VerticalListPanel() {
		super(new MigLayout("insets 0, gap 0, wrap 1, fillx", "[grow, fill]"));
	}
}
