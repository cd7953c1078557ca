/*
 * Links the manikin subsystem to the layout-tool scene by tracking each Manikin against the
 * TransformObject that carries its ManikinComponent. createManikin builds such an object and
 * registers it through addManikin. Go-to, lock, selection, transform access and removal all find
 * their object through that map. Camera trips use a GoToVisualisation whose end callback closes
 * the viewpoint transition and applies the distance that goToManikin computed last. Navigation
 * changes go through SceneController, and resumePreviousNavigationMode raises ignoreHack around
 * its call so that listeners can see the change came from here. Read-only manikins are not
 * tracked: the add and clear methods do nothing, and the getter returns an empty list.
 */
package no.zenriro.hvrc.create.layouttool.layout.manikin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.delete.DeleteFactory;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.create.util.manikin.Manikin;
import no.zenriro.hvrc.create.util.manikin.ui.ManikinToolbar;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.create.util.viewer.camera.CameraHandler;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinHandler;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinNavigationModeListener;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.GenericObject;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.GoToVisualisation;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ObjectCreator;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools.ObjectCreatorUser;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.ViewUtil;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.core.SimulationObject;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Class responsible for updating Manikins hierarchy
 * from Manikins to Layouttool components.
 */
public class LTManikinHandler implements ManikinHandler, ManikinNavigationModeListener {

    /**
     * Maps each Manikin to the TransformObject that carries it. It is filled only by addManikin
     * and emptied by removeManikin, removeReadOnlyManikin and clear.
     */
    private final HashMap<Manikin, TransformObject> manikinMap = new HashMap<>();

    private ManikinSystem manikinSystem;
    private ManikinToolbar manikinToolbar;
    private GoToVisualisation goToVisualisation;
    private View view;
    private TransformGroup viewTG;
    private SceneModel sceneModel;
    private SceneController sceneController;
    private MainViewer viewer;
    private ObjectCreatorUser objectCreatorUser;
    /**
     * This is the camera-to-tool distance applied when a go-to ends. It starts at 2, and each
     * goToManikin replaces it with a fit-to-view distance.
     */
    private float manikinDistanceOffset = 2f; // TODO Ensure that always correct value
    /**
     * Read once at construction and passed to the fit-to-view distance calculation.
     */
    private final float physicalToVpcScale;
    /**
     * True only while resumePreviousNavigationMode is running its mode change.
     */
    private boolean ignoreHack = false;

    public LTManikinHandler(final MainViewer viewer, ManikinSystem manikinSystem, ManikinToolbar manikinToolbar, SceneModel sceneModel, SceneController sceneController, ObjectCreatorUser objectCreatorUser) {
        this.view = viewer.getView();
        this.viewTG = viewer.getViewTransformGroup();
        this.manikinSystem = manikinSystem;
        this.manikinToolbar = manikinToolbar;
        this.sceneModel = sceneModel;
        this.sceneController = sceneController;
        this.viewer = viewer;
        this.objectCreatorUser = objectCreatorUser;

        physicalToVpcScale = (float) J3DFitToView.getPhysicalToVpcScale();

        goToVisualisation = new GoToVisualisation(viewTG, view, viewer.getCreateInputManager(), viewer.getOrbitCameraUpdater());
        // Frame updates are forwarded to setViewpointTransition. On completion, the transition is
        // ended and the tool distance is set to manikinDistanceOffset, so the camera keeps the
        // distance it arrived at.
        goToVisualisation.addFrameUpdateListener(ViewUtil.createFrameUpdateListener(sceneController::setViewpointTransition, () -> {
            sceneController.setViewpointTransitionEnd();
            viewer.getCreateInputManager().setDistanceFromTool(manikinDistanceOffset);
        }));
        goToVisualisation.setTransformTime(2000);
    }
    
    @Override
    public GoToVisualisation getGoTo() {
        return goToVisualisation;
    }

    @Override
    public void goToManikin(Manikin manikin) {
        // A manikin not registered through addManikin is ignored, with a message printed only in
        // debug builds.
        if (manikinMap.containsKey(manikin)) {
            final TransformObject transOb = manikinMap.get(manikin);
            final Mat4 worldPosition = transOb.getTransform().getWorldTransform();
            final Mat4 worldRotationTransform = transOb.getTransform().getWorldRotationTransform();
            
             // The distance is chosen so that the sphere around the object's bounding box fits the
             // view, so a larger manikin makes the camera stop further back.
             manikinDistanceOffset = (float) J3DFitToView.calculateFitToViewDistance(new BoundingSphere(transOb.getBoundingBox()).getRadius(), view, physicalToVpcScale);
            // The camera is raised to the manikin's eye height and pulled back by the fit
            // distance.
            goToVisualisation.setOffset(0, (float) manikin.getEyeHeight(), manikinDistanceOffset);

            // The target is the object's world translation plus its world rotation, so the camera
            // takes on the manikin's orientation.
            goToVisualisation.goTo(worldPosition.getTranslation(), worldRotationTransform.getMatrix3f());
        } else {
            if (CREATEVersion.DEBUG) {
                System.err.println("Could not GoTo " + manikin.getManikinID() + " because it could not be found in system.");
            }
        }

    }

    @Override
    public ManikinSystem getManikinSystem() {
        return manikinSystem;
    }

    @Override
    public TransformGroup getViewTG() {
        return viewTG;
    }

    @Override
    public Canvas3D getCanvas3D() {
        // Only the first canvas of the view is returned.
        return view.getCanvas3D(0);
    }

    @Override
    public ManikinToolbar getManikinToolbar() {
        return manikinToolbar;
    }

    @Override
    public Manikin createManikin(ManikinInfo manikinInfo) {
        TransformObject transformOb = new TransformObject(TransformObject.ObjectType.CR_OBJECT);
        // The name comes from the info id with "Manikins" and every '/' removed, then made unique.
        // For example, "Manikins/Female01" becomes "Female01" before the uniqueness step.
        transformOb.setName(UniqueIdFactory.generateUniqueName(manikinInfo.id.replace("Manikins", "").replace("/", "")));

        ManikinComponent manikinComponent = transformOb.addComponent(ManikinComponent.class);
        manikinComponent.id.set(manikinInfo.id);
        manikinComponent.name.set(manikinInfo.name);
        manikinComponent.isMale.set(manikinInfo.isMale());
        // setManikin also puts the manikin's scene into the component's branch group, so the
        // geometry is attached before registration.
        manikinComponent.setManikin(manikinInfo.manikin);
        // The url is stored in the archive loader's scheme form, the same form that
        // ManikinComponent later resolves with toURL.
        manikinComponent.url.set(AddToSceneFactory.archiveLoader.toScheme(manikinInfo.url));
        // The returned Manikin is the same instance used as the map key in addManikin.
        addManikin(transformOb);
        return manikinInfo.manikin;
    }

    /**
     * Also serves objects that already exist in a scene. Objects without a ManikinComponent, or
     * whose component holds no Manikin, are skipped without notice.
     */
    public void addManikin(final TransformObject transformOb) {
        if (transformOb.hasComponent(ManikinComponent.class)) {
            final Manikin manikin = transformOb.getComponent(ManikinComponent.class).getManikin();
            if (manikin != null) {
                // When a view cone dialog exists, line-of-sight collision detection is set up
                // against the room object's scene graph, with the manikin's branch group and this
                // object's root passed as the group array.
                if (manikin.getViewConeDialog() != null)
                    manikin.getViewConeDialog().addLineOfSightCollisionDetection(AddToSceneFactory.getRoomTO().getTransform().getRoot()
                            , new Group[]{manikin.getManikinBG(), transformOb.getTransform().getRoot()});
                // Registering the same Manikin again replaces its object.
                manikinMap.put(manikin, transformOb);
            }
        }
    }

    @Override
    public void removeManikin(Manikin manikin) {
        if (manikinMap.containsKey(manikin)) {
            TransformObject removeMe = manikinMap.get(manikin);

            // The entry is removed before deletion, so this handler no longer knows the manikin on
            // either path below.
            manikinMap.remove(manikin);
            // With a loaded scene, deletion is left to the controller. Otherwise the object is
            // deleted directly, and the Manikin is destroyed in the finally block even if the
            // delete throws. A NullPointerException from either step is printed instead of
            // propagated.
            if (sceneModel.hasLoadedScene()) {
                sceneController.setDeleteObject(removeMe);
            } else {
                try {
                    try {
                        DeleteFactory.deleteObject(removeMe);
                    } finally {
                        manikin.destroy();
                    }
                } catch (NullPointerException ex) {
                    // Catches general NullPointerExceptions, in error conditions from elsewhere in the code base
                    ex.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public void pushAsyncManikinCreator(AsynchronousManikinCreator asyncManikinCreator) {
        // The Manikin is fetched, and its object looked up, only when the creator is invoked. At
        // that point it must already be registered, because otherwise the map lookup returns null.
        ObjectCreator objectCreator = () -> {
            final Manikin manikin = asyncManikinCreator.get();
            final TransformObject transformObject = manikinMap.get(manikin);
            
            return new GenericObject() {

                @Override
                public Object getObject() {
                    return transformObject;
                }

                @Override
                public Mat4 getWorldTransform() {
                    return transformObject.getTransform().getWorldTransform();
                }

                @Override
                public void setWorldTransform(Mat4 worldTransform) {
                    // Only the rotation part of the stored rotation transform is replaced from the
                    // world matrix, and the result is written back with forceSet.
                    Transform3D rotationTransform =   transformObject.getTransform().rotationTransform.get();
                    rotationTransform.setRotation(worldTransform.getMatrix3f());
                    transformObject.getTransform().rotationTransform.forceSet(rotationTransform);
                }

                @Override
                public void setWorldTranslation(Tuple3f worldTranslation) {
                    // Only the translation of the transform changes; the rest of the matrix is
                    // kept.
                    Transform3D transform = transformObject.getTransform().transform.get();
                    transform.setTranslation(new Vector3f(worldTranslation));

                    transformObject.getTransform().transform.forceSet(transform);
                }

                @Override
                public boolean supportsLookAt() {
                    return true;
                }

            };
            
        };
        addObjectCreator(objectCreator);
    }

    private void addObjectCreator(ObjectCreator objectCreator) {
        if (objectCreator != null) {
            // A non-null creator first switches navigation to SELECTION. A null creator skips the
            // switch but is still passed on.
            sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.SELECTION);
        }
        objectCreatorUser.addObjectCreator(objectCreator);
    }

    @Override
    public void abortManikinCreation() {
        // Handing null to the creator user is how creation is cancelled.
        objectCreatorUser.addObjectCreator(null);
    }

    @Override
    public void select(SimulationObject simObj) {
    }

    @Override
    public void select(Manikin manikin) {
        // Selection happens only for manikins placed under a parent that are not already selected.
        // The lookup assumes the manikin is registered.
        TransformObject selectedManikin = manikinMap.get(manikin);
        if (selectedManikin.getParentTransformObject() != null
                && !sceneModel.getSelection().contains(selectedManikin)) {
            sceneController.setObjectSelected(selectedManikin);
        }
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void abortManikinActivities() {
        // Acts only while in walk mode.
        if (viewer.getCreateInputManager().getMode() == CameraHandler.NavigationMode.WALK) { // Navigation changed externally.
            // If the toolbar view button is on, clicking it lets the toolbar leave walk mode
            // through its own handler. Otherwise the previous mode is restored here.
            if (manikinToolbar.getManikinViewButton().isSelected()) {
                // When walking, always deactivate it via Manikin toolbar button
                manikinToolbar.getManikinViewButton().doClick();
            } else {
                resumePreviousNavigationMode();
            }
        }
        // Creation is aborted in every case, whatever the navigation mode.
        abortManikinCreation();
    }

    @Override
    public Collection<Manikin> getManikins() {
        // This is the map's live key set, so later registrations and removals show through it.
        return manikinMap.keySet();
    }

    @Override
    public void notifyManikinLocked(Manikin manikin, boolean isLocked) {
        if (manikinMap.containsKey(manikin)) {
            TransformObject transformTo = manikinMap.get(manikin);
            sceneController.setPositionLocked(transformTo, isLocked);
        }
    }

    @Override
    public ManikinSelection getManikinSelection(Manikin manikin) {
        TransformObject transformOb = manikinMap.get(manikin);
        
        ManikinSelection selection = new ManikinSelection() {
            @Override
            public Manikin getManikin() {
                return manikin;
            }

            @Override
            public Mat4 getWorldTransform() {
                // Gives the rotation transform only, not the translation part.
                Transform3D manikinTrans = transformOb.getTransform().rotationTransform.get();
                return new Mat4(manikinTrans);
            }

            @Override
            public void setWorldTransform(Mat4 transform) {
                transformOb.getTransform().rotationTransform.forceSet(transform);
            }
        };
        return selection;

    }

    @Override
    public void addReadOnlyManikin(Manikin manikin, NeoObject ownerNeo) {
    }

    @Override
    public void removeReadOnlyManikin(Manikin manikin) {
        // This touches only the map; nothing in the scene is deleted.
        manikinMap.remove(manikin);
    }
    
    @Override
    public void clearReadOnlyManikins() {
    }

    @Override
    public Collection<Manikin> getReadOnlyManikins() {
        return new ArrayList<>();
    }

    @Override
    public void activateManikinView() {
        sceneController.setNavigationModeChanged(CameraHandler.NavigationMode.WALK);
    }

    @Override
    public void resumePreviousNavigationMode() {
        // The flag stays true during the controller's mode change callbacks and is lowered
        // afterward.
        ignoreHack = true;
        sceneController.setNavigationModeChanged(viewer.getCreateInputManager().getPreviousMode());
        ignoreHack = false;
    }
    
    public boolean ignoreManikinNavModeCallback() {
        return ignoreHack;
    }

    public void clear() {
        manikinMap.clear();
    }
    
    public boolean hasManikin(Manikin manikin) {
        return manikinMap.containsKey(manikin);
    }
}
