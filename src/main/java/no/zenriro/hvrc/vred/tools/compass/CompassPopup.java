/*
 * Builds a context menu at the mouse position, holding the six direction actions followed by a
 * perspective check box.
 */
package no.zenriro.hvrc.vred.tools.compass;

import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

public class CompassPopup {
    private Compass compass;

    public CompassPopup(Compass compass) {
        this.compass = compass;
    }

    /**
     * Builds a new menu on each call, so the check box reflects the current projection.
     */
    public void show(MouseEvent e) {
        JPopupMenu popMenu = new JPopupMenu();
        popMenu.add(CompassPart.Type.RIGHT.getAction(compass));
        popMenu.add(CompassPart.Type.TOP.getAction(compass));
        popMenu.add(CompassPart.Type.FRONT.getAction(compass));
        popMenu.add(CompassPart.Type.LEFT.getAction(compass));
        popMenu.add(CompassPart.Type.BOTTOM.getAction(compass));
        popMenu.add(CompassPart.Type.BACK.getAction(compass));
        popMenu.addSeparator();
        popMenu.add(new JCheckBoxMenuItem(CompassPart.Type.PERSPECTIVE.getAction(compass)));
        popMenu.show(e.getComponent(), e.getX(), e.getY());
    }
}
