package no.zenriro.hvrc.create.util.viewer.snapobject.ui;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * A toggle button to set the visibility of the snap boxes.
 * 
 * This button does not have any inherent functionality but simply holds state information. A button listener
 * must be added elsewhere in order to execute the actual visibility change.
 */
public class SnapBoxVisibilityToggleButton extends JToggleButton {

    private static final String SNAPBOX_ICON = "no/zenriro/hvrc/create/util/viewer/snapobject/ui/images/ButtonSnapBox.gif";

    /**
     * The icon is loaded through the system class loader. The tooltip comes from the util bundle
     * key Snap_box_visibility. Zero margins keep it compact, and it never takes keyboard focus
     * when clicked.
     */
    public SnapBoxVisibilityToggleButton() {
        // Add icon
        setIcon(new ImageIcon(ClassLoader.getSystemResource(SNAPBOX_ICON)));
        setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/util/util").getString("Snap_box_visibility"));
        setMargin(new Insets(0, 0, 0, 0));
        setFocusable(false);
    }
}
