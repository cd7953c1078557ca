/*
 * Builds the layout tool's Window menu, whose four items each call a matching LayoutToolController
 * action when clicked. All items start disabled. They are enabled together on a NewSceneLoaded
 * event and disabled on ClearScene, the only two property names it handles. Unlike ViewMenu, it
 * does not register itself with the controller, so it receives these events only if something else
 * registers it.
 */
package no.zenriro.hvrc.create.layouttool.ui.menu;

import java.beans.PropertyChangeEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.LayoutToolController;

/**
 * The window menu
 */
class WindowMenu extends JMenu implements AbstractView {
    
    private final JMenuItem projectMessages = new JMenuItem();
    private final JMenuItem layoutInfo = new JMenuItem();
    private final JMenuItem projectDetails = new JMenuItem();
    private final JMenuItem annotationManager = new JMenuItem();
    
    /**
     * The controller is not stored in a field; each item's lambda captures it for later clicks.
     */
    public WindowMenu(final LayoutToolController controller) {

        super();
        createWindowMenu(controller);
    }

    private void createWindowMenu(final LayoutToolController controller) {

        setText(LayoutToolI18N.getString("Window"));

        projectMessages.setText(LayoutToolI18N.getString("Project_Messages"));
        projectMessages.addActionListener(e -> controller.setProjectMessages());

        layoutInfo.setText(LayoutToolI18N.getString("Layout_Info"));
        layoutInfo.addActionListener(e -> controller.setLayoutInfo());

        projectDetails.setText(LayoutToolI18N.getString("Project_Details"));
        projectDetails.addActionListener(e -> controller.setProjectDetails());

        annotationManager.setText(LayoutToolI18N.getString("Annotation_Manager"));
        annotationManager.addActionListener(e -> controller.setAnnotations());

        // Items are added in a different order from their creation: layout info comes first and
        // the annotation manager last, with a separator between each pair.
        add(layoutInfo);
        addSeparator();
        add(projectDetails);
        addSeparator();
        add(projectMessages);
        addSeparator();
        add(annotationManager);

        // Starting disabled means none of the actions can be triggered before a scene is loaded.
        setMenusEnabled(false);
    }

    /**
     * Set the menu item states based on if a scene is loaded
     * 
     * @param state
     *            true if scene loaded
     */
    private void setMenusEnabled(final boolean state) {

        layoutInfo.setEnabled(state);
        projectDetails.setEnabled(state);
        projectMessages.setEnabled(state);
        annotationManager.setEnabled(state);
    }

    @Override
    public void modelPropertyChange(final PropertyChangeEvent evt) {
        
        // Any other property name is ignored, and getNewValue is never read here.
        if (evt.getPropertyName().equals("NewSceneLoaded")) {
            
            setMenusEnabled(true);
        } else if (evt.getPropertyName().equals("ClearScene")) {
            
            setMenusEnabled(false);
        }
    }
}
