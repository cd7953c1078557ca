/*
 * Context menu for a single simulation component; it offers only a delete action and opens at the
 * mouse position.
 */
package no.zenriro.hvrc.vred.ui.popup;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.actions.DeleteAction;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class ComponentPopup extends JPopupMenu {

    public ComponentPopup() {
    }

    /**
     * Each call appends another Delete item to whatever the popup already holds.
     */
    public void show(MouseEvent e, Editor editor, SimulationComponent component) {
        add(new JMenuItem(new DeleteAction(editor, component)));
        show(e.getComponent(), e.getX(), e.getY());
    }
}
