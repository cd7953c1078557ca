/*
 * Carries out camera and viewpoint commands for the layout tool and keeps the viewpoint handler in
 * step with scene edits. Pan, zoom, align, straighten, seek and navigation mode are forwarded to
 * the scene controller. Perspective, travel speed, field of view and reset go straight to the
 * viewer, so setCreateViewer must be called before those. Viewpoint operations reach the
 * ViewpointHandler once it is set, and listeners registered earlier are queued until then.
 * modelPropertyChange reacts to scene model events by notifying mode listeners, renaming edited
 * viewpoints and adding or removing handler viewpoints after delete, undo and redo.
 */
package no.zenriro.hvrc.create.layouttool.viewer.viewmanagement;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.viewer.CreateViewerInterface;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.camera.NavigationModeListener;
import no.zenriro.hvrc.create.util.viewer.camera.PerspectiveModeListener;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.AddViewpointDialog;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointChangeListener;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ui.ViewpointHandler;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

public class LTCameraController implements CameraHandler, AbstractView {
    private static final Logger log = Logger.getLogger(LTCameraController.class.getName());

    private final SceneController sceneController;
    private final SceneModel sceneModel;
    private CreateViewerInterface createViewer = null;
    private ViewpointHandler viewpointHandler;
    /**
     * Holds viewpoint listeners only until a handler arrives; after that they are registered with
     * the handler directly.
     */
    private List<ViewpointChangeListener> viewpointChangeListeners = new ArrayList<>();
    private List<PerspectiveModeListener> perspectiveModeListeners = new ArrayList<>();
    private List<NavigationModeListener> navigationModeListeners = new ArrayList<>();
    private JFrame owner;

    public LTCameraController(SceneController sceneController, SceneModel sceneModel) {
        this.sceneController = sceneController;
        this.sceneModel = sceneModel;
    }

    public void setCreateViewer(CreateViewerInterface createViewer) {
        this.createViewer = createViewer;
    }

    public void setOwner(JFrame owner) {
        this.owner = owner;
    }

    @Override
    public void panToSelection() {
        sceneController.setPan();
    }

    @Override
    public void zoomToSelection() {
        sceneController.setZoom();
    }

    @Override
    public void alignWithSelection() {
        sceneController.setAlign();
    }

    @Override
    public void setViewpoint(ViewType viewType) {
        // Without a handler the request is ignored; the viewpoint is looked up by the view type's
        // string form.
        if (viewpointHandler != null) {
            viewpointHandler.setActiveViewpoint(viewType.toString());
        }
    }

    @Override
    public void setViewpoint(Viewpoint viewpoint) {
        if (viewpointHandler != null) {
            viewpointHandler.setActiveViewpoint(viewpoint);
        }
    }

    @Override
    public void setViewpointHandler(ViewpointHandler viewpointHandler) {
        this.viewpointHandler = viewpointHandler;

        // listeners added before the handler was set are registered now
        viewpointChangeListeners.forEach(this.viewpointHandler::addViewpointChangeListener);
        // Cleared so the queued listeners are handed over only once, and a handler set later does
        // not receive them.
        viewpointChangeListeners.clear();
    }

    @Override
    public void addViewpointChangeListener(ViewpointChangeListener listener) {
        if (viewpointHandler != null) {
            viewpointHandler.addViewpointChangeListener(listener);
        } else {
            viewpointChangeListeners.add(listener);
        }
    }

    @Override
    public void addViewpoint() {
        if (viewpointHandler != null) {
            // The dialog starts from the viewer's current view transform, or from an identity
            // matrix when no viewer is set; a null result is ignored by addViewpoint.
            Viewpoint viewpoint = AddViewpointDialog.getViewpoint(
                    createViewer == null ? new Mat4() : SGUtils.getTransform(createViewer.getViewTransformGroup()), owner);
            addViewpoint(viewpoint, false);
        }
    }

    /**
     * Ignores a null viewpoint; callers must make sure the handler is already set.
     */
    private void addViewpoint(Viewpoint viewpoint, boolean activate) {
        if (viewpoint != null) {
            log.log(Level.FINE, "Add Viewpoint: {0}", viewpoint);
            viewpointHandler.addCustomViewpoint(viewpoint);
            if (activate) {
                viewpointHandler.setActiveViewpoint(viewpoint);
            }
        }
    }

    private void removeViewpoint(TransformObject transformObject) {
        // Only objects that carry a viewpoint component and are no longer live in the scene lose
        // their viewpoint, so a live object keeps its entry.
        if (transformObject != null && transformObject.hasComponent(ViewpointComponent.class)
                && !AddToSceneFactory.isLive(transformObject)) {
            Viewpoint viewpoint = transformObject.getComponent(ViewpointComponent.class).getViewpoint();
            removeViewpoint(viewpoint);
        }
    }

    @Override
    public void removeViewpoint(Viewpoint viewpoint) {
        if (viewpointHandler != null) {
            log.log(Level.FINE, "Remove Viewpoint: {0}", viewpoint);
            viewpointHandler.removeCustomViewpoint(viewpoint);
        }
    }

    @Override
    public void setPerspectiveOn(boolean enabled) {
        // Needs setCreateViewer to have been called first.
        createViewer.setPerspectiveOn(enabled);
    }

    @Override
    public void addPerspectiveModeListener(PerspectiveModeListener listener) {
        perspectiveModeListeners.add(listener);
    }

    @Override
    public void setNavigationMode(NavigationMode mode) {
        sceneController.setNavigationModeChanged(mode);
    }

    @Override
    public void addNavigationModeListener(NavigationModeListener listener) {
        navigationModeListeners.add(listener);
    }

    @Override
    public void setTravelSpeed(float speed) {
        // Negative speeds are ignored; an accepted value is applied and saved under the
        // create.travelSpeed preference, for example 2.5 is stored as "2.5".
        if (speed >= 0) {
            createViewer.setTravelSpeed(speed);
            UserPreferences.getPrefs().setPropertyAndSave("create.travelSpeed", String.valueOf(speed));
        }
    }

    @Override
    public float getTravelSpeed() {
        return createViewer.getTravelSpeed();
    }

    @Override
    public void resetViewpoint() {
        createViewer.resetViewpoint();
    }

    @Override
    public void straighten() {
        sceneController.setStraighten();
    }

    @Override
    public void seek() {
        sceneController.setSeek();
    }

    @Override
    public void setFieldOfView(double fieldOfView) {
        // Takes degrees while the viewer works in radians, so 90 is applied as about 1.571 and the
        // preference keeps "90.0"; negative values are ignored.
        if (fieldOfView >= 0) {
            createViewer.setFieldOfView(Math.toRadians(fieldOfView));
            UserPreferences.getPrefs().setPropertyAndSave("create.fov", String.valueOf(fieldOfView));
        }
    }

    @Override
    public double getFieldOfView() {
        // Converts back to degrees, so this returns what setFieldOfView was given, up to rounding.
        return Math.toDegrees(createViewer.getFieldOfView());
    }

    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("NewSceneLoaded")) {
            // Every newly loaded scene starts from the top view.
            setViewpoint(ViewType.TOP);

        } else if (evt.getPropertyName().equals("NavigationModeChanged")) {
            navigationModeListeners.stream().forEach(l ->
                    l.navigationModeChanged((NavigationMode) evt.getNewValue()));

        } else if (evt.getPropertyName().equals("PerspectiveMode")) {
            perspectiveModeListeners.stream().forEach(l ->
                    l.setPerspectiveMode((Boolean) evt.getNewValue())
            );
        } else if (evt.getPropertyName().equals("ChangedObject")) {
            // The viewpoint's name follows its object's name, and the handler is told so it can
            // refresh its entry.
            TransformObject transformObject = (TransformObject) evt.getNewValue();
            ViewpointComponent component = transformObject.getComponent(ViewpointComponent.class);
            if (component != null) {
                component.getViewpoint().setName(transformObject.getName());
                if (viewpointHandler != null) {
                    viewpointHandler.customViewpointEdited(component.getViewpoint());
                }
            }
        } else if (evt.getPropertyName().equals("POST_Delete")) {
            ((List<TransformObject>) evt.getNewValue()).forEach(this::removeViewpoint);

        } else if (evt.getPropertyName().equals("POST_DeleteObject")) {
            // Same handling as a bulk delete, for a single object.
            removeViewpoint((TransformObject) evt.getNewValue());

        } else if (evt.getPropertyName().equals("POST_Undo") || evt.getPropertyName().equals("POST_Redo")) {
            ((List<TransformObject>) evt.getNewValue()).stream()
                    .filter(transformObject -> transformObject.hasComponent(ViewpointComponent.class))
                    .forEach(transformObject -> {
                        // Undo and redo can put a viewpoint object back into the scene or take it
                        // out, so each affected object is reconciled with the handler here; the
                        // handler must already be set.
                        Viewpoint viewpoint = transformObject.getComponent(ViewpointComponent.class).getViewpoint();
                        boolean live = AddToSceneFactory.isLive(transformObject);
                        boolean hasViewpoint = viewpointHandler.hasViewpoint(viewpoint);
                        // The active viewpoint is the one whose name matches the handler's current
                        // viewpoint.
                        boolean activeViewpoint = viewpointHandler.getCurrentViewpoint().getName().equals(viewpoint.getName());

                        // Only live objects change visibility: the active viewpoint's object is
                        // hidden and the others follow the showViewpoints setting.
                        if (live) {
                            if (activeViewpoint && transformObject.isVisible()) {
                                // The active viewpoint's object is kept hidden
                                transformObject.hide(true);

                            } else if (transformObject.isVisible() != sceneModel.isShowViewpoints() && !activeViewpoint) {
                                // In all other cases, we want the object visibility to be the same as the showViewpoints
                                // unless the affected viewpoint is the active one
                                transformObject.hide(!sceneModel.isShowViewpoints());
                            }
                        }

                        // Brings the handler in line with the scene: a viewpoint whose object is
                        // not live is removed, and a live one the handler lacks is added without
                        // being activated.
                        if (!live & hasViewpoint) {
                            // The viewpoint is no longer in the scene, so remove it from the handler
                            removeViewpoint(viewpoint);
                        } else if (live && !hasViewpoint) {
                            addViewpoint(viewpoint, false);
                        }
                    });
        }
    }
}
