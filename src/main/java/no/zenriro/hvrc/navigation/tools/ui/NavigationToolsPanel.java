package no.zenriro.hvrc.navigation.tools.ui;

import javax.swing.JPanel;

import no.zenriro.hvrc.viewer.GenericViewerInterface;

/**
 * Convenience class to make it easier to create a toolbar containing navigation
 * tools for a <code>GenericViewerInterface</code>.
 *
 */
public class NavigationToolsPanel extends JPanel {

    /**
     * @param viewer
     * @param buttons must be the logical OR of one or more of the buttons defined in NavigationTools.
     */
    public NavigationToolsPanel(GenericViewerInterface viewer, int buttons) {
        // Buttons go into the panel's default layout in the fixed order set by NavigationTools.
        NavigationTools.addButtons(this, viewer, buttons);
    }
}
