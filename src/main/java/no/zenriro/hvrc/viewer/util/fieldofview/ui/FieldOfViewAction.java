/*
 * Swing action that opens a modal field-of-view dialog, labeled and iconed from the shared util
 * resource bundle. One slider is built at construction and handed to every dialog the action
 * creates, so listeners attached to it, for example by the viewer coupling, stay in effect across
 * openings. Each invocation builds a fresh dialog around that slider and the viewer and positions
 * it near the component that fired the event.
 */
package no.zenriro.hvrc.viewer.util.fieldofview.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

import no.zenriro.hvrc.viewer.GenericViewerInterface;

public class FieldOfViewAction extends AbstractAction {

    private final static String     FOV_BUTTON = "no/zenriro/hvrc/viewer/util/fieldofview/ui/images/ButtonFov.gif";

    private       JFrame            owner = null;

    private FieldOfViewSlider fovSlider;

    private           GenericViewerInterface viewer;

    public FieldOfViewAction(GenericViewerInterface viewer) {
        this.viewer = viewer;

        // Define the icon

        ClassLoader    classLoader = Thread.currentThread().getContextClassLoader();
        java.net.URL   imgURL = classLoader.getResource(FOV_BUTTON);
        ImageIcon      icon = new ImageIcon(imgURL);


        // Define action name
        ResourceBundle resources =  ResourceBundle.getBundle("no/zenriro/hvrc/viewer/util/util");
        String         actionName = resources.getString("Field_Of_View...");

        this.putValue(AbstractAction.NAME, actionName);
        this.putValue(AbstractAction.SMALL_ICON, icon);
        this.putValue(AbstractAction.SHORT_DESCRIPTION, actionName);

        // Horizontal slider created once; getFieldOfViewSlider exposes it so couplings can listen
        // before any dialog exists.
        fovSlider = new FieldOfViewSlider(true);


    }

    public void setOwner(JFrame owner) {
        // Owner frame used for dialogs created after this call; if it is never set, dialogs get a
        // null owner.
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {


        FieldOfViewDialog fogDialog = new FieldOfViewDialog(owner, fovSlider, viewer);
        // Position the dialog
        try {
            // An event source that is not a Component throws here, and the dialog then opens at
            // its default position.
            fogDialog.setLocationRelativeTo( (Component)e.getSource() );
    	}
        catch (ClassCastException exception) {
            System.err.println("Failed to position FOV window");
        }

        fogDialog.setVisible(true);

    }

    public FieldOfViewSlider getFieldOfViewSlider() {
        return fovSlider;
    }
}
