/*
 * A check-box menu item bound to a GridAction, sharing its selected state.
 */
package no.zenriro.hvrc.utils.grid.ui;

import javax.swing.JCheckBoxMenuItem;

public class GridMenuItem extends JCheckBoxMenuItem {
	
	public GridMenuItem(GridAction action) {

		super(action);
	}
}
