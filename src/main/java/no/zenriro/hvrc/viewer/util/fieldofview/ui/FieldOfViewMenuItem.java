/*
 * Menu entry for the field-of-view action, text only; the action's icon is cleared after binding.
 */
package no.zenriro.hvrc.viewer.util.fieldofview.ui;

import javax.swing.JMenuItem;

public class FieldOfViewMenuItem extends JMenuItem {

    public FieldOfViewMenuItem(FieldOfViewAction action) {
        if (action != null) {
            this.setAction(action);
            this.setIcon(null);
        }
    }
}
