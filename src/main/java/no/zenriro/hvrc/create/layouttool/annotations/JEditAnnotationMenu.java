/*
 * Lists the annotation components of a selected object as menu items, and choosing an item passes
 * that annotation to the scene controller for editing. Each call to setSelectedObject rebuilds the
 * whole item list, so it needs calling whenever the selection changes.
 */
package no.zenriro.hvrc.create.layouttool.annotations;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.utils.annotation.AnnotationI18N;

/**
 * Layout Tool JEditAnnotationMenu
 * 
 * The edit sub-menu of the annotations menu.
 */
public class JEditAnnotationMenu extends JMenu {

    private final SceneController sceneController;

    /**
     * Construct a JEditAnnotationMenu.
     * 
     * @param sceneController
     *            The Scene Controller
     */
    public JEditAnnotationMenu(SceneController sceneController) {
        super(AnnotationI18N.getString("Edit_Annotations"));
        this.sceneController = sceneController;
    }

    /**
     * Set the selected object for this menu.
     * 
     * @param object
     *            An selected tool object
     */
    public void setSelectedObject(TransformObject object) {
        // A null object throws NullPointerException here.
        rebuild(object.getComponents(AnnotationComponent.class));
    }

    private void rebuild(List<AnnotationComponent> annotations) {
        // Clears the items of the earlier selection so entries never pile up across calls.
        removeAll();
        if (annotations.isEmpty()) {
            // With no annotations, a single disabled placeholder keeps the submenu from opening
            // empty.
            JMenuItem nothing = new JMenuItem("<" + LayoutToolI18N.getString("None") + ">");
            nothing.setEnabled(false);
            add(nothing);
        } else {
            for (final AnnotationComponent annotation : annotations) {
                // The title is read once, so a later rename shows only after the next rebuild.
                JMenuItem item = new JMenuItem(annotation.title.get());
                item.addActionListener((ActionEvent e) ->
                    sceneController.setEditAnnotation(annotation));
                add(item);
            }
        }
    }
}
