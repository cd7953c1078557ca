/*
 * Chooses which grid a dragged object snaps against, snaps positions and transforms to it, and
 * keeps the shown grid placed and visible. getComponent picks the target's own LOCAL grid, or a
 * shared temporary grid given the dragged object's OBJECT grid settings, or a shared temporary
 * global grid that starts on the room. Both shared grids are static, lazily created and moved
 * between objects by addComp, and hide detaches them. The snap methods hand the chosen component
 * to SnapToGridSnapper, then show it according to the model's show-grid flag while hiding any grid
 * on the room graph.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid;

import java.awt.Color;

import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.java3d.Transform3D;

public class SnapToGrid {
    /**
     * Created lazily and shared by every call; addComp and showGlobalComponentOnObject detach each
     * one from its old owner before attaching it elsewhere.
     */
    private static SnapToGridComponent tmpGlobalComponent = null;
    private static SnapToGridComponent tmpObjComponent = null;

    /**
     * Same as the five-argument form with vis false, so the grid is not lifted above the target's
     * box.
     */
    public static Vec3 snap(Vec3 point, Vec3 normal, TransformObject object, SceneModel model) {
        return snap(point, normal, object, model, false);
    }

    public static Vec3 snap(Vec3 point, Vec3 normal, TransformObject object, SceneModel model, boolean vis) {
        // The returned value is plane.pos, read after SnapToGridSnapper.snap has worked on the
        // plane when snapping is on, or left as built from point when it is off.
        Plane plane = new Plane(new Vec3(point), new Vec3(normal));
        if (model.isSnapToGrid()) {
            // The new TEMPORARY TransformObject is passed as the snap object, so OBJECT-grid
            // lookup happens on it and object is the target; a null object yields a null
            // component.
            SnapToGridComponent snapToGridComponent = getComponent(new TransformObject(TransformObject.ObjectType.TEMPORARY), object, model);
            if (snapToGridComponent != null) {
                // Hidden before snapping, then shown below only if the model's show-grid flag is
                // set.
                snapToGridComponent.visible.set(false);
            }
            SnapToGridSnapper.snap(plane, snapToGridComponent);
            if (snapToGridComponent != null) {
                // Make sure any grid potentially placed directly on graph is hidden.
                SnapToGridSnapper.setGridVisibleForGraph(AddToSceneFactory.getRoomTO(), false);
                // vis lifts the grid to just above its owner's bounding box.
                if (vis) {
                    snapToGridComponent.setGridLocationTop();
                }
                snapToGridComponent.visible.set(model.isShowGrid());
            }
        } else if (model.isShowGrid()) {
            // Not important wich snapobject we turn on grid for now.
            // We can use the provided/highlighted object.
            Mat4 m = new Mat4().set_(plane.getRotationMatrix());
            m.setTranslation(point);
            // Snapping is off, so only the visible grid is moved, oriented to the plane through
            // point.
            alignVisualGlobalGridOnly(m, object);
        }
        return plane.pos;
    }

    /**
     * Snaps t3d in place against the grid chosen for dragging snapObj over highlightedObj; with no
     * grid chosen, t3d is left unchanged and, if a highlighted object exists and the grid is
     * shown, only the grid follows t3d.
     */
    public static void snap(TransformObject snapObj, Transform3D t3d, TransformObject highlightedObj,
            SceneModel sceneModel) {
        SnapToGridComponent c = getComponent(snapObj, highlightedObj, sceneModel);
        snapToComponent(t3d, c, sceneModel);
        if (c == null && highlightedObj != null && sceneModel.isShowGrid()) {
            alignVisualGlobalGridOnly(t3d, highlightedObj);
        }
    }

    /**
     * Places highlightedObj's LOCAL grid, or the shared global grid moved onto it, in the plane
     * through t3d's translation with t3d's up vector as normal, and shows it whatever the
     * show-grid flag says.
     */
    public static void alignVisualGlobalGridOnly(Transform3D t3d, TransformObject highlightedObj) {
        SnapToGridComponent sc = getComponentForLocalGrid(highlightedObj);
        Mat4 m = new Mat4(t3d);
        Plane plane = new Plane(m.getTranslation(), m.getUp());
        TransformObject snapObj = sc.getTransformObject();
        // The inverse world rotation brings the plane into the owner's frame, because the grid
        // hangs under the owner's visualisation group.
        plane.transform(snapObj.getTransform().getWorldRotationTransform().invert_());
        // The grid is centred on the owner's box centre projected onto the plane, not on the drag
        // point.
        Vec3 pos = new BBox(snapObj.getBoundingBox()).getCenter();
        plane.projectPoint(pos);

        Mat4 planeMat = new Mat4().set_(plane.getRotationMatrix());
        planeMat.setTranslation(pos);

        // Push the grid a little above the surface (Y or any directional axis)
        // to avoid z-fighting.
        Mat4 gridMat = new Mat4(planeMat);
        gridMat.translate(0, 0.0025f, 0);

        sc.gridTransform.set(gridMat);

        // Make sure any grid potentially placed directly on graph is hidden.
        SnapToGridSnapper.setGridVisibleForGraph(AddToSceneFactory.getRoomTO(), false);

        sc.visible.set(true);
    }

    /**
     * Returns null unless snapping is on and both objects are given. With ignore-object-snap the
     * target's LOCAL grid is used; otherwise, if the dragged object has an OBJECT grid, the shared
     * temporary object grid is moved onto the target and takes the dragged grid's settings;
     * failing that, the target's LOCAL grid or the shared global one.
     */
    public static SnapToGridComponent getComponent(TransformObject snapObject, TransformObject snapTarget,
            SceneModel model) {

        SnapToGridComponent c = null;
        if (model.isSnapToGrid() && snapObject != null && snapTarget != null) {
            if (model.isIgnoreObjSnap()) {
                c = getComponentForLocalGrid(snapTarget);
            } else {
                SnapToGridComponent svc = getComponentForObject(snapObject);
                if (svc != null) {
                    c = addTmpObjectComponent(snapTarget);
                    updateGridDist(svc, c);
                } else {
                    c = getComponentForLocalGrid(snapTarget);
                }
            }
        }
        return c;
    }

    // Fix when snap distance is different for dragged entity and tmp component.
    private static void updateGridDist(SnapToGridComponent svc, SnapToGridComponent c) {
        // Settings are copied only when cell distances differ, so with equal spacing no other
        // setting is synced; type is then reset to TEMPORARY, which keeps the shared grid out of
        // saving.
        if (!MathUtils.isEqual(svc.gridCellDistance.get(), c.gridCellDistance.get())) {
            c.setValues(svc);
            c.type.set(SnapToGridComponent.SnapObjType.TEMPORARY);
        }
    }

    private static SnapToGridComponent getComponentForObject(TransformObject obj) {
        SnapToGridComponent c = SnapToGridComponent.getType(obj, SnapToGridComponent.SnapObjType.OBJECT);
        return c;
    }

    private static SnapToGridComponent getComponentForLocalGrid(TransformObject obj) {
        SnapToGridComponent c = SnapToGridComponent.getType(obj, SnapToGridComponent.SnapObjType.LOCAL);
        // Objects without a LOCAL grid receive the shared global grid, moved onto them.
        if (c == null) {
            return addTmpGlobalComponent(obj);
        }
        return c;

    }

    private static SnapToGridComponent addTmpGlobalComponent(TransformObject obj) {
        return addComp(obj, getTmpGlobalComponent());
    }

    private static SnapToGridComponent addTmpObjectComponent(TransformObject obj) {
        return addComp(obj, getTmpObjectComponent());
    }

    // Shows the temporary object grid on the parent of the given object.
    public static void setTmpObjectComponentVisibility(TransformObject obj, boolean vis) {
        SnapToGridComponent svc = getComponentForObject(obj);
        // Nothing happens if obj has no OBJECT grid or no parent; otherwise the shared object grid
        // moves to the parent, takes the dragged grid's spacing, and is lifted above the parent's
        // box before its visibility is set.
        if (svc != null) {
            TransformObject parent = obj.getTransform().getParentTransformObject();
            if (parent != null) {
                SnapToGridComponent c = addTmpObjectComponent(parent);
                updateGridDist(svc, c);
                c.setGridLocationTop();
                c.visible.set(vis);
            }
        }
    }

    /**
     * Moves snapComp to t: it is detached first when owned by a different object, added when
     * ownerless, and left alone when t already owns it.
     */
    private static SnapToGridComponent addComp(TransformObject t, SnapToGridComponent snapComp) {
        if (snapComp.getTransformObject() != null) {
            if (snapComp.getTransformObject() != t) {
                snapComp.getTransformObject().removeComponent(snapComp);
                t.addComponent(snapComp);
            }
        } else {
            t.addComponent(snapComp);
        }
        return snapComp;
    }

    private static void snapToComponent(Transform3D t3d, SnapToGridComponent c, SceneModel model) {

        // A null component leaves t3d unchanged and shows no grid.
        if (c != null) {
            SnapToGridSnapper.snapToSelection(t3d, c);
            // Make sure any grid potentially placed directly on graph is hidden.
            SnapToGridSnapper.setGridVisibleForGraph(AddToSceneFactory.getRoomTO(), false);

            // The grid follows the model's show-grid flag after each snap.
            c.visible.set(model.isShowGrid());
        }
    }

    /**
     * Detaches both shared grids; the global one returns to the room the next time its getter
     * runs.
     */
    public static void hide() {
        // Make sure any grid potentially placed directly on graph is hidden.
        SnapToGridSnapper.setGridVisibleForGraph(AddToSceneFactory.getRoomTO(), false);
        removeFromObj(getTmpGlobalComponent());
        removeFromObj(getTmpObjectComponent());
    }

    private static void removeFromObj(SnapToGridComponent c) {
        // An ownerless component is skipped.
        if (c.getTransformObject() != null) {
            c.getTransformObject().removeComponent(c);
        }
    }

    private static SnapToGridComponent getTmpGlobalComponent() {
        // Created once with 0.1 spacing and black lines and attached to the room; whenever it is
        // later found ownerless it is reattached there, so the getter always hands it back with an
        // owner.
        if (tmpGlobalComponent == null) {
            tmpGlobalComponent = new SnapToGridComponent();
            tmpGlobalComponent.type.set(SnapToGridComponent.SnapObjType.TEMPORARY);

            // Small box values to make sure longer structures dont overflow
            // the automatic grid.
            tmpGlobalComponent.gridCellDistance.set(0.1f);

            tmpGlobalComponent.gridColor.set(Color.BLACK);

            // No matter selection, always keep on room...
            AddToSceneFactory.getRoomTO().addComponent(tmpGlobalComponent);
        } else if (tmpGlobalComponent.getTransformObject() == null) {
            // .. even after comp was grabbed - reinsert on room
            AddToSceneFactory.getRoomTO().addComponent(tmpGlobalComponent);
        }
        return tmpGlobalComponent;
    }

    private static SnapToGridComponent getTmpObjectComponent() {
        // Unlike the global grid it is created without an owner, and addComp attaches it where
        // needed.
        if (tmpObjComponent == null) {
            tmpObjComponent = new SnapToGridComponent();
            tmpObjComponent.type.set(SnapToGridComponent.SnapObjType.TEMPORARY);

            tmpObjComponent.gridCellDistance.set(0.1f);
            tmpObjComponent.gridColor.set(Color.BLACK);
        }
        return tmpObjComponent;
    }

    public static void showGlobalComponentOnObject(TransformObject obj, boolean vis) {
        SnapToGridComponent c = getTmpGlobalComponent();
        // Moved onto obj only when not already there, then lifted above obj's box and shown or
        // hidden.
        if (!obj.hasComponent(c)) {
            removeFromObj(c);
            obj.addComponent(c);
        }
        c.setGridLocationTop();
        c.visible.set(vis);
    }

    public static TransformObject getObjectForGlobalComponent() {
        // Because the getter reattaches an ownerless global grid to the room, this returns the
        // room's object after hide, not null.
        return getTmpGlobalComponent().getTransformObject();
    }
}
