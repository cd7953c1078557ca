package no.zenriro.hvrc.create.layouttool.layout.snapobjects;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;

/**
 * Walks the TransformObject tree depth first, each object before its children.
 */
public class SnapBoxVisibilityHandler {
    /**
     * Set visible the scene graph nodes associated with SnapBoxComponents.
     */
    public static void setSnapBoxesVisible(boolean visible) {
      // Starts from the room object, which covers every snap box placed under it.
      setSnapBoxesVisible(AddToSceneFactory.getRoomTO(), visible);
    }

    /**
     * Recursively set the visibility of all the associated scene graph nodes from the specified root of the
     * TransformObject hierarchy.
     *
     * @param root the starting point of the TransformObject hierarchy where the SnapBoxComponent nodes will be
     *                     searched and updated
     * @param visible the visibility value to set on the associated scene graph nodes
     */
    public static void setSnapBoxesVisible(TransformObject root, boolean visible) {
        // Components whose SnapBox is not loaded yet are left unchanged.
        root.getComponents(SnapBoxComponent.class).forEach(snapBoxComponent -> snapBoxComponent.setVisible(visible));

        for (TransformObject to : root.getChildrenList()) {
            setSnapBoxesVisible(to, visible);
        }
    }
}
