/*
 * Connects manikin handling to the layout tool's scene. The constructor wires a ManikinSystem, a
 * CreateManikinManager, an LTManikinHandler, the toolbar and two input tools to the main viewer.
 * modelPropertyChange then reacts to named scene events by registering or removing manikins.
 * addToManikinSystems resolves each object carrying a ManikinComponent to a Manikin, loading it by
 * id when needed and numbering it from the object's name. Undo and redo are handled in two steps:
 * a PRE_ event snapshots each affected object's component and manikin, and the matching POST_
 * event compares that snapshot with the live scene. ManikinCreator serves the object creator tool
 * and attaches created objects to the picked parent.
 */
package no.zenriro.hvrc.create.layouttool.application;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.ParentingFilter;
import no.zenriro.hvrc.create.layouttool.layout.input.Selection;
import no.zenriro.hvrc.create.layouttool.layout.manikin.LTManikinHandler;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.undo.xml.Change;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinToolbar;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler.NavigationMode;
import no.zenriro.hvrc.create.util.viewer.manikin.CreateManikinManager;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.GenericObject;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ManikinViewTool;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ObjectCreator;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ObjectCreatorTool;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ObjectCreatorUser;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.RelativePath;

import org.jogamp.java3d.View;
import org.jogamp.vecmath.Point3f;

public class ManikinView implements AbstractView {
    private final static Logger log = Logger.getLogger(ManikinView.class.getName());
    private final ManikinToolbar manikinToolbar;
    private final ObjectCreatorUser manikinCreator;
    private final ObjectCreatorTool objectCreatorTool;
    private final ManikinSystem manikinSystem;
    private final CreateManikinManager createManikinManager;
    private final LTManikinHandler manikinHandler;
    private final SceneController sceneController;

    /**
     * Last mode seen in a NavigationModeChanged event, or null before the first one; it is used to
     * detect leaving WALK.
     */
    private NavigationMode prevNavigationMode;

    public ManikinView(JFrame mainFrame, MainViewer mainViewer, SceneModel sceneModel, SceneController sceneController) {
        manikinToolbar = new ManikinToolbar();
        manikinSystem = new ManikinSystem();
        this.sceneController = sceneController;

        manikinSystem.setViewerParams(mainFrame, mainViewer.getCanvas3D(),
                mainViewer.getViewTransformGroup(),
                mainViewer.getRootBG());

        // Each manikin location is converted by the archive loader's toScheme before
        // AddToSceneFactory loads it.
        manikinSystem.setManikinLoader(location -> AddToSceneFactory.load(AddToSceneFactory.archiveLoader.toScheme(location)));

        manikinCreator = new ManikinCreator(mainViewer, sceneController);
        objectCreatorTool = new ObjectCreatorTool(manikinCreator);

        manikinHandler = new LTManikinHandler(mainViewer, manikinSystem, manikinToolbar, sceneModel, sceneController, manikinCreator);

        // The manager sits between the toolbar, the system and the handler. It listens to toolbar
        // controls and system events, and it reports navigation to the handler.
        createManikinManager = new CreateManikinManager(mainFrame, manikinHandler);
        createManikinManager.addManikinNavigationListener(manikinHandler);
        manikinToolbar.addManikinCtrlListener(createManikinManager);
        createManikinManager.setManikinComboBox(manikinToolbar.getManikinsComboBox());
        manikinSystem.addManikinSystemListener(createManikinManager);

        // The view tool is registered under WALK for both mouse input and frame updates.
        var viewTool = new ManikinViewTool(null, createManikinManager);
        mainViewer.getCreateInputManager().addMouseTool(viewTool, NavigationMode.WALK);
        mainViewer.getCreateInputManager().addFrameUpdateTool(viewTool, NavigationMode.WALK);
        viewTool.enabled.set(true);

        //manikin tool
        mainViewer.getCreateInputManager().addMouseTool(objectCreatorTool, NavigationMode.SELECTION);
        objectCreatorTool.enabled.set(true);

        // The toolbar starts disabled. notifySystemsAboutManikin and
        // registerLoadedManikinComponents enable it once a manikin is registered.
        manikinToolbar.setManikinToolbarEnabled(false);
    }

    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {
        // Events are dispatched by property name, and names not listed here are ignored.
        if (evt.getPropertyName().equals("ManikinConfigChanged")) {
            manikinSystem.addManikinsFromConfig((String) evt.getNewValue(), new Progress(), null);
            createManikinManager.setManikinConfigString((String) evt.getNewValue());
        } else if (evt.getPropertyName().equals("PRE_NewSceneLoaded")) {
            registerLoadedManikinComponents();
        } else if (evt.getPropertyName().equals("ClearScene")) {
            // Pending undo/redo snapshots are dropped so that a later POST_ event does not compare
            // against objects from the cleared scene.
            preUndoHasComponentMap.clear();
            preUndoHasManikinMap.clear();
            preRedoHasComponentMap.clear();
            preRedoHasManikinMap.clear();

            createManikinManager.deleteAllManikins();
            manikinSystem.clearStoredManikins();
            // Passing null discards any pending creator and the remembered pick parent.
            manikinCreator.addObjectCreator(null);
            manikinHandler.clear();
        } else if (evt.getPropertyName().equals("POST_PositionLocked")) {
            // The event may carry one object or a list. Any other value leaves this null, and
            // updatePositionLocks then does nothing.
            List<TransformObject> lockedObjects = null;
            if (evt.getNewValue() instanceof TransformObject) {
                lockedObjects = Collections.singletonList((TransformObject) evt.getNewValue());
            } else if (evt.getNewValue() instanceof List) {
                lockedObjects = (List<TransformObject>) evt.getNewValue();
            }
            updatePositionLocks(lockedObjects);
        } else if (evt.getPropertyName().equals("PRE_DeleteObject")) {
            // Removal happens on the PRE_ event, while the object and its component are still
            // reachable.
            removeFromManikinSystems((TransformObject) evt.getNewValue());
        } else if (evt.getPropertyName().equals("PRE_Delete")) {
            ((List<TransformObject>) evt.getNewValue()).stream().forEach(this::removeFromManikinSystems);
        } else if (evt.getPropertyName().equals("ObjectSelected")) {
            TransformObject selectedObject = (TransformObject) evt.getNewValue();
            // The manager's selection is switched only when the picked object's manikin differs
            // from the one already selected.
            if (selectedObject != null && selectedObject.hasComponent(ManikinComponent.class)) {
                Manikin currentObjectManikin = createManikinManager.getSelectedManikin();
                Manikin selectedObjectManikin = selectedObject.getComponent(ManikinComponent.class).getManikin();

                if (currentObjectManikin != selectedObjectManikin) {
                    createManikinManager.setSelectedManikin_(selectedObjectManikin);
                }
            }
        } else if (evt.getPropertyName().equals("NavigationModeChanged")) {
            // When leaving WALK, unless the handler asks for this callback to be ignored, a
            // still-pressed manikin view button is clicked off. The new mode is then passed on
            // through sceneController.
            if (prevNavigationMode == NavigationMode.WALK && !manikinHandler.ignoreManikinNavModeCallback()) {
                if (manikinToolbar.getManikinViewButton().isSelected()) {
                    manikinToolbar.getManikinViewButton().doClick();
                    prevNavigationMode = (NavigationMode) evt.getNewValue();
                    sceneController.setNavigationModeChanged(prevNavigationMode);
                }
            }
            // The mode is recorded whether or not the button was toggled, so the next event
            // compares against it.
            prevNavigationMode = (NavigationMode) evt.getNewValue();
        } else if (evt.getPropertyName().equals("ToolbarSelectionChanged")) {
            // When another toolbar takes over while walking with the manikin view on, the button
            // is clicked off.
            if (!evt.getNewValue().equals(manikinToolbar) && prevNavigationMode == NavigationMode.WALK && manikinToolbar.getManikinViewButton().isSelected())
                manikinToolbar.getManikinViewButton().doClick();
        } else if (evt.getPropertyName().equals("PRE_Undo")) {
            // Undo and redo each have their own pair of snapshot maps. These are filled here and
            // consumed by the matching POST_ event.
            storePreUndoRedoState((List<TransformObject>) evt.getNewValue(), preUndoHasComponentMap, preUndoHasManikinMap);
        } else if (evt.getPropertyName().equals("PRE_Redo")) {
            storePreUndoRedoState((List<TransformObject>) evt.getNewValue(), preRedoHasComponentMap, preRedoHasManikinMap);
        } else if (evt.getPropertyName().equals("POST_Undo")) {
            updateSystemsPostUndoRedo((List<TransformObject>) evt.getNewValue(), true, true);
        } else if (evt.getPropertyName().equals("POST_Redo")) {
            updateSystemsPostUndoRedo((List<TransformObject>) evt.getNewValue(), false, true);
        } else if (evt.getPropertyName().equals("ObjectsWasAdded")) {
            ((List<TransformObject>) evt.getNewValue()).stream().forEach(topObj -> {
                // Every object that AddToSceneFactory reports with a ManikinComponent for each
                // added top object gets registered.
                AddToSceneFactory.getObjsWithComponent(ManikinComponent.class, topObj)
                        .forEach(this::notifySystemsAboutManikin);
            });
        } else if (evt.getPropertyName().equals("ChangedObjects")) {
            Change change = (Change) evt.getNewValue();
            // Only the redo side of the change is scanned for new manikins, and only live ones: a
            // delete lists the deleted objects there too.
            if (change != null && change.redo != null && !change.redo.isEmpty()) {
                change.redo.stream().forEach(topObj -> {
                    AddToSceneFactory.getObjsWithComponent(ManikinComponent.class, topObj).stream()
                            .filter(AddToSceneFactory::isLive).forEach(this::notifySystemsAboutManikin);
                });
            }
        }
    }

    /**
     * A component flag is recorded for every affected object, but a manikin only for objects that
     * had the component. Storing an object a second time overwrites its entry.
     */
    void storePreUndoRedoState(List<TransformObject> affectedObjects, Map<TransformObject, Boolean> tobjHasComponentMap, Map<TransformObject, Manikin> tobjHasManikinMap) {
        for (TransformObject tobj : affectedObjects) {
            tobjHasComponentMap.put(tobj, tobj.hasComponent(ManikinComponent.class));
            if (tobj.hasComponent(ManikinComponent.class)) {
                tobjHasManikinMap.put(tobj, tobj.getComponent(ManikinComponent.class).getManikin());
            }
        }
    }

    /**
     * Selects the undo or redo map pair, applies it, and then syncs lock flags on the same
     * objects. With clearStoredUndoRedo set, that pair is emptied afterwards; both callers here
     * pass true.
     */
    void updateSystemsPostUndoRedo(List<TransformObject> affectedObjects, boolean undo, boolean clearStoredUndoRedo) {
        updateSystemsPostUndoRedo(affectedObjects, (undo ? preUndoHasComponentMap : preRedoHasComponentMap),
                (undo ? preUndoHasManikinMap : preRedoHasManikinMap));
        updatePositionLocks(affectedObjects);

        if (clearStoredUndoRedo) {
            if (undo) {
                preUndoHasComponentMap.clear();
                preUndoHasManikinMap.clear();
            } else {
                preRedoHasComponentMap.clear();
                preRedoHasManikinMap.clear();
            }
        }
    }

    void updateSystemsPostUndoRedo(List<TransformObject> affectedObjects, Map<TransformObject, Boolean> tobjHasComponentMap,
                                   Map<TransformObject, Manikin> tobjHasManikinMap) {
        // An object found in the snapshot is treated as removed when it had the component and is
        // no longer live. An object absent from the snapshot is treated as added when it is now
        // live and carries the component. All other objects are left alone.
        for (TransformObject tobj : affectedObjects) {
            if (tobjHasComponentMap.containsKey(tobj)) {
                if (!AddToSceneFactory.isLive(tobj) && tobjHasComponentMap.get(tobj)) {
                    // Was removed as part of this undo/redo - check for and remove manikins
                    if (!manikinHandler.getManikins().isEmpty()) {
                        removeFromManikinSystem(tobjHasManikinMap.get(tobj));
                    }
                }
            } else {
                if (AddToSceneFactory.isLive(tobj) && tobj.hasComponent(ManikinComponent.class)) {
                    // Was added as part of this undo/redo
                    notifySystemsAboutManikin(tobj);
                }
            }
        }
    }

    /**
     * Registration happens immediately, while enabling the toolbar and deselecting the object are
     * deferred to the Swing event thread.
     */
    void notifySystemsAboutManikin(TransformObject tobj) {
        addToManikinSystems(tobj);
        SwingUtilities.invokeLater(() -> {
            getToolbar().setManikinToolbarEnabled(true);
            sceneController.setDeselectObject(tobj);
        });
    }

    /**
     * Copies each owning TransformObject's position lock onto its manikins, skipping components
     * with no manikin yet. The toolbar is refreshed once after the whole list; a null list changes
     * nothing.
     */
    void updatePositionLocks(List<TransformObject> affectedObjects) {
        if (affectedObjects != null) {
            affectedObjects.stream().forEach(tobj -> {
                if (tobj.hasComponent(ManikinComponent.class)) {
                    tobj.getComponents(ManikinComponent.class).stream()
                            .filter(mc -> mc.getManikin() != null)
                            .forEach(mc -> mc.getManikin().setLocked(mc.getTransformObject().isPositionLocked()));
                }
            });
            manikinToolbar.refreshButtonStates();
        }
    }

    /**
     * Runs on PRE_NewSceneLoaded over every object with a ManikinComponent in the scene, then
     * deselects them all on the Swing thread.
     */
    void registerLoadedManikinComponents() {
        List<TransformObject> objs = AddToSceneFactory.getObjsWithComponent(ManikinComponent.class);
        objs.forEach((Consumer<TransformObject>) this::addToManikinSystems);
        SwingUtilities.invokeLater(() -> {
            getToolbar().setManikinToolbarEnabled(true);
            objs.forEach((Consumer<TransformObject>) sceneController::setDeselectObject);
        });
    }

    /**
     * Expects tobj to carry a ManikinComponent. If the component has no manikin yet, its id is
     * registered once with the system using a URL resolved from the component's relative model
     * path. An unresolvable URL is logged and the object is skipped entirely. The instance is then
     * taken from the system.
     */
    void addToManikinSystems(TransformObject tobj) {
        ManikinComponent mc = tobj.getComponent(ManikinComponent.class);
        Manikin manikin = mc.getManikin();
        if (manikin == null) {
            if (!manikinSystem.containsManikinId(mc.id.get())) {
                URL url = AddToSceneFactory.archiveLoader.toURL(new RelativePath(mc.url.get(), FileType.MODEL));
                if (url == null) {
                    log.log(Level.SEVERE, "Could not load manikin id ({0}) - skipping", mc.id.get());
                    return;
                }
                manikinSystem.registerManikinInfo(mc.id.get(), mc.name.get(), url.toExternalForm());
            }

            mc.setManikin(manikinSystem.getManikinInfo(mc.id.get(), true).manikin);
            manikin = mc.getManikin();
        }

        // If the system still yields no manikin, the object is not added to the manager or the
        // handler.
        if (manikin != null) {
            manikin.setManikinID(getManikinId(tobj));
            createManikinManager.addManikin(manikin, mc.name.get());
            manikinHandler.addManikin(tobj);
        }
    }

    /**
     * Combines the component name with the index from the object name. For example, component
     * "Worker" on object "Manikin_3" gives "Worker 3". Objects with no parseable suffix get " 1",
     * while an index of 0 gives " 0".
     */
    String getManikinId(TransformObject tobj) {
        int manikinNum = getManikinIndex(tobj);
        return tobj.getComponent(ManikinComponent.class).name.get() + ((manikinNum >= 0) ? " " + manikinNum : " 1");
    }

    /**
     * Parses the text after the last underscore: "Man_12" gives 12, while "Man_a" and a name
     * without an underscore both give -1.
     */
    int getManikinIndex(TransformObject tobj) {
        String name = tobj.getName();

        int sep = name.lastIndexOf("_");
        int manikinNum = sep;
        if (sep != -1) {
            try {
                manikinNum = Integer.parseInt(name.substring(sep + 1, name.length()));
            } catch (NumberFormatException nfe) {
                manikinNum = -1;
            }
        }

        return manikinNum;
    }

    void removeFromManikinSystems(TransformObject tobj) {
        // Nothing can be removed when the handler holds no manikins, so the tree walk is skipped.
        if (manikinHandler.getManikins().isEmpty()) return;

        if (tobj != null) {
            // An object with the component removes its own manikin and its children are not
            // searched. Otherwise the search recurses into the children to find nested manikins.
            if (tobj.hasComponent(ManikinComponent.class)) {
                removeFromManikinSystem(tobj.getComponent(ManikinComponent.class).getManikin());
            } else {
                TransformObject[] children = tobj.getChildrenList();
                for (TransformObject child : children) {
                    removeFromManikinSystems(child);
                }
            }
        }
    }

    /**
     * Only manikins known to the handler are passed to the manager's manikinRemoved.
     */
    void removeFromManikinSystem(Manikin manikin) {
        if (manikin != null && manikinHandler.hasManikin(manikin))
            createManikinManager.manikinRemoved(manikin);
    }

    public ManikinToolbar getToolbar() {
        return manikinToolbar;
    }

    /**
     * Snapshot maps keyed by object, written by PRE_Undo/PRE_Redo and read and cleared by the
     * matching POST_ event or by ClearScene.
     */
    private final HashMap<TransformObject, Boolean> preUndoHasComponentMap = new HashMap<>();
    private final HashMap<TransformObject, Manikin> preUndoHasManikinMap = new HashMap<>();
    private final HashMap<TransformObject, Boolean> preRedoHasComponentMap = new HashMap<>();
    private final HashMap<TransformObject, Manikin> preRedoHasManikinMap = new HashMap<>();

    /**
     * Holds at most one pending ObjectCreator. create hands it out once, pickExcept remembers the
     * object under the cursor, and select attaches the created object to that remembered parent.
     */
    private static class ManikinCreator implements ObjectCreatorUser {
        private ObjectCreator objectCreator;
        private MainViewer viewer;
        private SceneController sceneController;
        private TransformObject pickedTransformObject = null;

        ManikinCreator(MainViewer viewer, SceneController sceneController) {
            this.viewer = viewer;
            this.sceneController = sceneController;
        }

        public void addObjectCreator(ObjectCreator objectCreator) {
            this.objectCreator = objectCreator;
            // Clearing the pick keeps a new creator from attaching its object to a parent picked
            // for an earlier one.
            pickedTransformObject = null;
        }

        public boolean hasObjectToCreate() {
            return objectCreator != null;
        }

        /**
         * One-shot: the creator is cleared before its object is returned, so a second call returns
         * null until a new creator is added.
         */
        public GenericObject create() {
            if (hasObjectToCreate()) {
                ObjectCreator creator = objectCreator;
                objectCreator = null;
                return creator.getObject();
            }
            return null;
        }

        /**
         * Picks through the viewer's object picker and applies ParentingFilter, remembering the
         * resulting object. A miss returns a Pick with all-null fields rather than null, and keeps
         * the previously remembered object.
         */
        public Pick pickExcept(int x, int y, SimulationObject obj) {
            Pick p = null;
            Selection selection = viewer.getObjectPicker().pickNodeExcept_(x, y);
            if (selection != null) {
                ParentingFilter.filter(selection);
                if (selection.selectedObject != null) {
                    pickedTransformObject = selection.selectedObject;
                    p = new Pick(selection.selectedObject.getRoot(), null,
                            new Point3f(selection.pickedPoint),
                            new Vec3(selection.normal));
                }
            }

            if (p == null) {
                p = new Pick(null, null, null, null);
            }
            return p;
        }

        public View getView() {
            return viewer.getView();
        }

        public Mat4 getViewMat() {
            return SGUtils.getTransform(viewer.getViewTransformGroup());
        }

        public void select(GenericObject obj) {
            // Acts only for a TransformObject with a remembered parent. It adds the object as a
            // child, reports the addition, and then issues an abort action.
            if (obj.getObject() instanceof TransformObject && pickedTransformObject != null) {
                pickedTransformObject.addChildObj((TransformObject) obj.getObject());

                sceneController.setAddObject((TransformObject) obj.getObject());
                sceneController.setAbortAction();
            }
        }

    }
}
