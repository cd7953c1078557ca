package no.zenriro.hvrc.navigation.tools.ui;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.GenericViewerInterface;

/**
 * Convenience class to make it easier to create a menu containing items for
 * a <code>GenericViewerInterface</code>.
 *
 */
public class NavigationToolsMenu extends JMenu {

    /**
     * @param viewer
     * @param items must be the logical OR of one or more of the items defined in NavigationTools.
     */
    public NavigationToolsMenu(GenericViewerInterface viewer, int items) {
        // The menu title is fixed text, not taken from a resource bundle.
        super("Navigation");
        
        // Items follow the fixed order set by NavigationTools.
        NavigationTools.addMenuItems(this, viewer, items);
    }
}
