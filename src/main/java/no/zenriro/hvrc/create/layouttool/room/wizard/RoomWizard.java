package no.zenriro.hvrc.create.layouttool.room.wizard;

import java.awt.Frame;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import no.zenriro.hvrc.create.core.preferences.wizard.ResultProducer;
import no.zenriro.hvrc.create.layouttool.room.wizard.shapes.RoomShape;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

/**
 * A wizard to help create a complex room, using a form of polygon. The user
 * is presented with a gallery of shapes from which to choose, and when a 
 * choice is made, they may configure the shape's properties (dimensions etc.)
 * and finally go generate the room shape. 
 */
public final class RoomWizard {
    
    private static final Logger log = Logger.getLogger(RoomWizard.class.getName());
    
    /**
     * The wizard shows the pages in this order.
     */
    private Class[] pages = new Class[] {
        RoomShapeSelectionPage.class,
        RoomShapeConfigurationPage.class
    };
    
    // Listener that should create the shape in the UI
    private RoomWizardListener listener = null;
    
    /**
     * Null after a cancel; it is set only when the wizard finishes.
     */
    private RoomShape shape;
    
    
    
    /**
     * Blocks until the user closes the modal dialog, then notifies the listener.
     */
    public RoomWizard(RoomWizardListener listener, Frame owner) {
        this.listener = listener;
        showWizard(owner);
    }
    
    
    private void showWizard(Frame owner) {
        log.log(Level.FINE, "");
        
        // If the image resource is missing, the default sidebar image stays. A read failure is
        // only logged.
        if (HostPlatform.isDarkLookAndFeel()) {
            try {
                URL url = getClass().getClassLoader().getResource("no/zenriro/hvrc/create/layouttool/room/wizard/images/wizardDark.png");
                if (url!=null) {
                    Image wizIm = ImageIO.read(url);
                    UIManager.put("wizard.sidebar.image", wizIm);
                }
            }
            catch (IOException ex) {
                log.log(Level.WARNING, null, ex);
            }
        }
        
        ResultProducer rp = new ResultProducer();
        Wizard wizard = WizardPage.createWizard(pages, rp);
        // Reset so that a cancel hands null to the listener.
        shape = null;
        
        // The dialog is modal, so setVisible(true) below returns only after finished or cancelled
        // has hidden it.
        final JDialog dialog = new JDialog(owner, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel();
        dialog.add(panel);
        WizardDisplayer.installInContainer(panel, null, wizard, null, null, new WizardResultReceiver() {
            public void finished(Object result) {
                // Read from the static selection kept by the selection page.
                shape = RoomShapeSelectionPage.getSelectedShape();
                log.log(Level.FINE, "User chose: {0}", shape.getName());
                dialog.setVisible(false);
                dialog.dispose();
            }
            public void cancelled(Map data) {
                log.log(Level.FINE, "User cancelled, using default room");
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);

        // Create a room specified by the user choice
        if (listener!=null) {
            // Called after the dialog closes, with null if the user cancelled.
            listener.generateRoom(shape);
        }
        
    }
    

}
