/*
 * Adds a right-click menu to a category icon, installing a fresh MBTCategoryPopupMenu by default.
 * Each mouse handler first runs the inherited behaviour, then shows the menu when the event is the
 * platform's popup trigger, which may arrive on press, release or click.
 */
package no.zenriro.hvrc.create.modelbank.ui.mbview;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import no.zenriro.hvrc.database.modeldb.ui.CategoryIcon;

public class MBTCategoryIcon extends CategoryIcon {
	JPopupMenu popupMenu;
	
	public MBTCategoryIcon(String categoryName, int elementCount, boolean isSelected, boolean isProtected) {
		super(categoryName, elementCount, isSelected, isProtected);
		setPopupMenu(new MBTCategoryPopupMenu());
	}
	
	public void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
	}
	
	public void mouseClicked(MouseEvent evt) {
		super.mouseClicked(evt);
		handlePopup(evt);
	}
	
	public void mousePressed(MouseEvent evt) {
		super.mousePressed(evt);
		handlePopup(evt);
	}
	
	public void mouseReleased(MouseEvent evt) {
		super.mouseReleased(evt);
		handlePopup(evt);
	}
	
	private void handlePopup(MouseEvent evt) {
		// Passing null to setPopupMenu disables the popup through this check.
		if (evt.isPopupTrigger() && popupMenu != null) {
                    popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}
}
