/*
 * Radio menu item that fires its NavigationModeAction and, as a mode listener, selects itself only
 * when the reported mode equals its action's mode.
 */
package no.zenriro.hvrc.navigation.tools.ui;

import javax.swing.JRadioButtonMenuItem;

import no.zenriro.hvrc.navigation.tools.NavigationMode;

public class NavigationModeMenuItem extends JRadioButtonMenuItem implements NavigationModeListener {

    private NavigationModeAction navigationModeAction;
    
    public NavigationModeMenuItem(NavigationModeAction navigationModeAction) {
        // The superclass constructor takes the label, tooltip and icon from the action.
        super(navigationModeAction);
        this.navigationModeAction = navigationModeAction;
        // The action's icon is removed so the menu shows only the radio indicator and label.
        setIcon(null);
    }
    
    public void setNavigationMode(NavigationMode navigationMode) {
        // Modes are compared by identity, so the item is deselected for every mode other than its
        // own.
        boolean selected = navigationMode == navigationModeAction.getNavigationMode();
        setSelected(selected);
    }
}
