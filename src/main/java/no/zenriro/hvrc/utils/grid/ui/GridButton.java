/*
 * A toggle button driven by a GridAction, with no margin around its icon.
 */
package no.zenriro.hvrc.utils.grid.ui;

import java.awt.Insets;

import javax.swing.JToggleButton;

public class GridButton extends JToggleButton {
    
    public GridButton(GridAction action) {
        
        super(action);
        
        // Set the margin
        setMargin(new Insets(0, 0, 0, 0));
    }
    
}
