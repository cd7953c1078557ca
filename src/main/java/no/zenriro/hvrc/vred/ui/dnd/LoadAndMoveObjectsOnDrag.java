/*
 * Shows a preview of the objects loaded from a dragged path in the 3D view and lets the drag
 * gesture position it. dragEnter resolves the path, starts a LoaderThread that loads on its own
 * thread into a cloned project, and places a hidden Transform in front of the camera. dragOver
 * moves that Transform through the DragTool and shows it once the loader has put a model into
 * loadedBG; drop and dragExit hide it and disable the tool. The drag handlers and the loader
 * thread share loadThread and loadedBG under this instance's monitor, and a thread installs its
 * model only if it is still the current loadThread.
 */
package no.zenriro.hvrc.vred.ui.dnd;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.vred.tools.PickQuad;
import no.zenriro.hvrc.vred.tools.drag.DefaultDragToolUser;
import no.zenriro.hvrc.vred.tools.drag.DragTool;
import no.zenriro.hvrc.vred.tools.grid.GridConfig;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Point3f;

/** Loads objects from a file dropped in the 3D view and displays them until the drag operation completes. 
    The current position can be controlled through an interactive 3D widget.
 */
public class LoadAndMoveObjectsOnDrag {
    private final Loader loader;
    private final Application application;
    private final GridConfig gridConfig;
    private final DragTool dragTool;
    private final SimulationObject dummySimObj;
    private final Transform transform;
    private final PickQuad pickQuad;
    /**
     * Sole content of the preview Transform; each finished load replaces its children, and
     * clearing it empties the preview.
     */
    private final BranchGroup loadedBG = SGUtils.createBranchGroup();
    /**
     * Most recently started loader, guarded by synchronized(this); earlier threads still run to
     * the end, but addModel discards their results.
     */
    private LoaderThread loadThread = null;
    /**
     * Stored in a field so the listener stays strongly reachable while this object lives, since it
     * is registered through addWeakPropertyChangeListener.
     */
    private final PropertyChangeListener gridListener = event -> updateQuad();

    /** Loads the simulation objects for a dragged path. */
    public interface Loader {
        /**
         * Runs on the loader thread with a cloned project; the returned list is read without a
         * null check, and an empty list gives an empty preview.
         */
        List<SimulationObject> load(Project project, RelativePath path, DragInfo info);
    }

    public LoadAndMoveObjectsOnDrag(Application application, GridConfig gridConfig, Loader loader) {
        this.loader = loader;
        this.application = application;
        this.gridConfig = gridConfig;

        gridConfig.addWeakPropertyChangeListener(gridListener);

        TrainingViewer trainingViewer = application.getTrainingViewer();
        pickQuad = new PickQuad(trainingViewer.getView());
        // Rotate the pick quad into the horizontal plane.
        pickQuad.fromTransform(new Mat4().rotateEulerDeg(new Vec3(90, 0, 0)));
        // Sizes the quad once now; the grid listener only covers later changes.
        updateQuad();
        trainingViewer.addGeometry(pickQuad.pickPlaneBG);

        // A bare object whose Transform carries the preview; the drag tool below reports it as
        // both the picked object and the selection, so every drag moves the preview.
        dummySimObj = new SimulationObject();
        dummySimObj.addComponent(Transform.class);
        transform = dummySimObj.getComponent(Transform.class);
        transform.addContent(loadedBG);
        transform.visible.set(false);

        trainingViewer.addGeometry(transform.getRoot());

        dragTool = new DragTool(new DefaultDragToolUser(trainingViewer) {
            @Override
            public SimulationObject pickObject(int x, int y) {
                return dummySimObj;
            }

            @Override
            public SimulationObject getDragSelection() {
                return dummySimObj;
            }

            @Override
            // Fall back to the pick quad when nothing else is hit.
            public Pick pickExcept(int x, int y, SimulationObject except) {
                Pick result = super.pickExcept(x, y, except);
                if (!result.foundIntersection()) {
                    Vec3 pickQuadPoint = pickQuad.pick(x, y);
                    if (pickQuadPoint != null) {
                        result = new Pick(pickQuad.pickPlaneBG, null, new Point3f(pickQuadPoint), new Vec3(0, 1, 0));
                    }
                }
                return result;
            }
        });

        // Stays disabled until dragEnter finds a path to load or one already loading.
        dragTool.enabled.set(false);
        dragTool.widgetEnabled.set(true);
        // Always allow dragging regardless if any object/widget is hit or not.
        dragTool.dragOnObjectsOnly.set(false);
    }

    /**
     * Centres a square of the grid's size on the origin, e.g. size 20 gives a rectangle from (-10,
     * -10) that is 20 by 20.
     */
    private void updateQuad() {
        float size = gridConfig.getSize();
        pickQuad.setRect(new Rectangle2D.Double(-size / 2, -size / 2, size, size));
    }

    /** Return the world transform for the dropped file. */
    public Mat4 getTransformWorld() {
        return transform.getWorldTransform();
    }

    public void dragEnter(DragInfo info) {
        boolean enabled = false;
        synchronized (this) {
            RelativePath path = info.getRelativePathDirectlyOrFromFiles(application.getWorld().getProject());
            
            // Compared by reference, so only the exact path instance held by the current loader
            // keeps the existing preview.
            if (loadThread != null && path == loadThread.path) {
                enabled = true;  // Already loading this path.
            }
            else {
                // Drops the old preview before a new load; a late result from the replaced thread
                // is ignored because loadThread no longer points at it.
                loadedBG.removeAllChildren();

                if (path != null && (loadThread == null || path != loadThread.path)) {
                    enabled = true;
                    loadThread = new LoaderThread(path, info);
                    loadThread.start();
                }
            }
        }
        
        // Done outside the lock; when no path resolved, enabled is still false, so the tool is
        // disabled and the preview hidden.
        dragTool.enabled.set(enabled);

        if (enabled) {
            // Set initial model position in front of the camera
            Mat4 transformWorld = SGUtils.getWorldTransform(application.getTrainingViewer().getViewingPlatformParent());
            // Ten units along the viewing platform's -Z axis, which is the direction a Java 3D
            // view looks, then the rotation is cleared so the model sits upright.
            transformWorld.translate(0f, 0f, -10f);
            transformWorld.setEulerDeg(new Vec3());
            transform.setWorldTransform(transformWorld);

            Point point = info.location;
            // Starting and then updating at the drop location moves the preview under the cursor
            // at once instead of waiting for the first dragOver.
            dragTool.startTransform(point.x, point.y, false);
            dragTool.updateTransform(point.x, point.y);
        }

        transform.visible.set(enabled);
    }

    public void dragOver(DragInfo info) {
        Point point = info.location;
        dragTool.updateTransform(point.x, point.y);
        // Only show the model once it has been loaded.
        transform.visible.set(loadedBG.numChildren() > 0);
    }

    public void drop(DragInfo info) {
        // Only hides the preview; the placement stays readable through getTransformWorld, and
        // loadThread is kept, so re-entering with the same path instance reuses the loaded model.
        transform.visible.set(false);
        dragTool.enabled.set(false);
    }

    public void dragExit() {
        transform.visible.set(false);
        dragTool.enabled.set(false);
    }
    
    /** Separated class for running the loading thread. */
    class LoaderThread extends Thread {
        RelativePath path = null;
        DragInfo dragInfo;
        private Project project;
        private BranchGroup modelBG;
        
        LoaderThread(RelativePath path, DragInfo dragInfo) {
            this.path = path;
            this.dragInfo = dragInfo;
        }

        @Override
        public void run() {
            loadAndAddModel();
        }

        private void loadAndAddModel() {
            createProjectWithoutProgressDialog();
            loadModel();
            addModel();
        }
        
        private void createProjectWithoutProgressDialog() {
            // Works on a cloned project given its own Progress object, so loading reports progress
            // there.
            project = application.getWorld().getProject().cloneProject();
            project.setProgress(new Progress());
        }
        
        private void loadModel() {
            List<SimulationObject> objects = loader.load(project, path, dragInfo); 
            if (objects.size() > 0 ) {
                // A temporary World is built only to obtain the scene graph root for the objects;
                // the root is kept in modelBG and the world is destroyed.
                World world = new World(project);
                world.addSimulationObjects(objects);
                modelBG = world.getSystem(SceneGraphSystem.class).getRootBG();
                world.destroy();
            }
            else {
                // An empty group still goes through addModel, so the preview ends up empty rather
                // than showing an older model.
                modelBG = SGUtils.createBranchGroup();
            }
        }
        
        private void addModel() {
            // Add new BranchGroup with the submodels.
            synchronized (LoadAndMoveObjectsOnDrag.this) {
                // Only the current loader may install its model; a superseded thread leaves
                // loadedBG alone.
                if (LoadAndMoveObjectsOnDrag.this.loadThread == this) {
                    loadedBG.removeAllChildren();
                    loadedBG.addChild(modelBG);
                }
            }
        }
    }
}
