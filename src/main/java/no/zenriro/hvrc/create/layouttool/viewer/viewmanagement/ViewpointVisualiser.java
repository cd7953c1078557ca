/*
 * Mirrors the viewpoint list as scene objects and controls which of those objects are visible. As
 * a ViewpointChangeListener it creates a wrapping TransformObject when a viewpoint is added and
 * deletes it when the viewpoint is removed. On selection it shows the previous viewpoint's object
 * again and hides the new one. Objects are matched to viewpoints only by name, and prevViewpoint
 * and prevTransformObject carry the last selection between calls until the scene is cleared.
 */
package no.zenriro.hvrc.create.layouttool.viewer.viewmanagement;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointChangeListener;

public class ViewpointVisualiser implements ViewpointChangeListener, AbstractView {
    private static final Logger log = Logger.getLogger(ViewpointVisualiser.class.getName());

    private final SceneController sceneController;
    private final SceneModel sceneModel;

    private Viewpoint prevViewpoint;
    private TransformObject prevTransformObject;

    public ViewpointVisualiser(SceneController sceneController, SceneModel sceneModel) {
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
        // Registering as a view is what delivers ClearScene to modelPropertyChange.
        sceneController.addView(this);
    }

    @Override
    public void viewpointWillBeSelected(Viewpoint newViewpoint) {
        // Forwarded before the selection takes effect, so the controller can run the transition.
        sceneController.setViewpointTransition(newViewpoint);
    }

    /**
     * Called when a viewpoint has been selected. Shows the previous viewpoint's object again
     * and hides the object of the newly selected one.
     *
     * @param newViewpoint the viewpoint the user selected
     */
    @Override
    public void viewpointSelected(Viewpoint newViewpoint) {
        List<TransformObject> objs = AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class);

        // When the last selection found no matching object, the lookup is tried again in case one
        // exists now.
        if (prevTransformObject == null && prevViewpoint != null) {
            // Look up the object of the previous viewpoint by name
            prevTransformObject = getTransformObject(objs, prevViewpoint.getName());
        }

        if (prevTransformObject != null) {
            // Show the TransformObject of prevTransformObject if showViewpoints is on
            if (sceneModel.isShowViewpoints() && !prevTransformObject.isVisible()) {
                prevTransformObject.hide(false);
            }

            // The viewpoint could have changed
            ViewpointComponent component = prevTransformObject.getComponent(ViewpointComponent.class);
            if (component != null) {
                // Writes the previous viewpoint's orientation and position back into its object.
                component.setViewpoint(prevViewpoint);
            }
        }

        // Hide the TransformObject of newTransformObject if showViewpoints is on
        TransformObject newTransformObject = getTransformObject(objs, newViewpoint.getName());
        if (sceneModel.isShowViewpoints() && newTransformObject != null) {
            newTransformObject.hide(true);
        }

        // newTransformObject may be null when no object carries this viewpoint's name.
        sceneController.setViewpointSelected(newTransformObject);

        prevTransformObject = newTransformObject;
        prevViewpoint = newViewpoint;
    }

    /**
     * Returns the first object whose name equals the viewpoint name, or null if none matches.
     */
    public static TransformObject getTransformObject(List<TransformObject> transformObjects, String viewpointName) {
        Optional<TransformObject> match = transformObjects.stream()
                .filter(to -> to.getName().equals(viewpointName)).findFirst();
        return match.isPresent() ? match.get() : null;
    }

    @Override
    public void viewpointAdded(Viewpoint viewpoint) {
        log.log(Level.FINE, "Viewpoint Added: {0}", viewpoint);
        List<TransformObject> objs = AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class);
        // Skipping names that already have an object keeps a single object per viewpoint name.
        if (getTransformObject(objs, viewpoint.getName()) == null) {
            TransformObject viewpointTransformObject = wrapInObject(viewpoint);
            log.log(Level.FINE, "Wrap viewpoint in object {0}", viewpointTransformObject);
            // A new object's visibility follows the showViewpoints setting.
            viewpointTransformObject.hide(!sceneModel.isShowViewpoints());

            // Only custom viewpoints go through setAddObject; other types are wrapped and attached
            // to the room but not passed to the controller.
            if (viewpoint.type.equals(Viewpoint.Type.CUSTOM)) {
                sceneController.setAddObject(viewpointTransformObject);
            }
        }
    }

    @Override
    public void viewpointEdited(Viewpoint viewpoint) {
    }

    public static TransformObject wrapInObject(Viewpoint viewpoint) {
        String viewpointName = viewpoint.getName();
        // If the name is taken, the viewpoint itself is renamed, so viewpoint and object share the
        // name that every later lookup relies on.
        String name = UniqueIdFactory.generateUniqueName(viewpointName);
        if (!viewpointName.equals(name)) {
            log.log(Level.WARNING, "Viewpoint name ({0}) is taken, using {1} instead", new Object[]{viewpoint.getName(), name});
            viewpoint.setName(name);
        }
        TransformObject to = new TransformObject(TransformObject.ObjectType.PARAMETRIC);
        to.setName(viewpoint.getName());
        to.addComponent(ParametricObjectComponent.class).setParametricObject(new POViewpoint());
        to.addComponent(ViewpointComponent.class).setViewpoint(viewpoint);

        // Record the object's current XML state
        to.setLastXMLChange(UndoHandler.getXMLChange(to));

        // Add as child to roomTO
        AddToSceneFactory.getRoomTO().addChildObj(to);
        return to;
    }

    @Override
    public void viewpointRemoved(Viewpoint viewpoint) {
        List<TransformObject> objs = AddToSceneFactory.getObjsWithComponent(ViewpointComponent.class);
        TransformObject transformObject = getTransformObject(objs, viewpoint.getName());

        if (transformObject != null) {
            log.log(Level.FINE, "Viewpoint Removed ({0}), delete associated TransformObject {1}",
                    new Object[]{viewpoint, transformObject});
            // Deletion goes through the controller.
            sceneController.setDeleteObject(transformObject);
        }
    }

    @Override
    public void allViewpointsRemoved() {
    }

    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("ClearScene")) {
            // Drops references to objects of the old scene so the next selection does not touch
            // them.
            prevViewpoint = null;
            prevTransformObject = null;
        }
    }
}
