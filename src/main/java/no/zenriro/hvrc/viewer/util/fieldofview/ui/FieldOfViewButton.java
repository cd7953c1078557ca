/*
 * Toolbar button driven by the field-of-view action, showing only the action's icon with no
 * margin.
 */
package no.zenriro.hvrc.viewer.util.fieldofview.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class FieldOfViewButton extends JButton {

    public FieldOfViewButton(FieldOfViewAction action) {
        if (action != null) {
            this.setAction(action);
            this.setText("");
            this.setMargin(new Insets(0, 0, 0, 0));
        }
    }
}
