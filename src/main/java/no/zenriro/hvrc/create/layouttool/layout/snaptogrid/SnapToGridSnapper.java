/*
 * Snaps positions onto a flat square grid described by a SnapToGridInfoWrapper, and keeps grid
 * components' display transform and visibility up to date. snapPoint rounds a point's x and z to
 * the nearest grid line in the grid's own frame. The Plane overload of snap moves a plane into the
 * frame of the object that owns the grid, snaps the plane's position there and maps it back to
 * world space. The Transform3D and TransformObject entry points build a plane from a transform's
 * translation and up vector, send it through that path and write back only the position.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid;

import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.ui.SnapToGridInfoWrapper;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;

/**
 * Helpers for snapping to grid
 *
 */
public class SnapToGridSnapper {

    /**
     * Converts point to world space with localToWorld, snaps it there, then maps the result back
     * with the inverse matrix, so the answer is in the same local frame as the input.
     */
    public static Vec3 snapPoint(Vec3 point, Mat4 localToWorld,
            SnapToGridInfoWrapper snapToGridWrapper, boolean clamp) {

        Vec3 returnPoint = localToWorld.transformAsPoint(new Vec3(point));

        snapPoint(returnPoint, snapToGridWrapper, clamp);
        new Mat4(localToWorld).invert_().transformAsPoint(returnPoint);
        return returnPoint;
    }

    public static Vec3 snapPoint(Vec3 point, SnapToGridInfoWrapper snapToGridWrapper,
            boolean clamp) {

        // Width and height are cell counts truncated to int, so 2.5 acts as 2; the cell size comes
        // from the column distance only.
        int gridWidth = (int) snapToGridWrapper.getGridWidth();
        int gridHeight = (int) snapToGridWrapper.getGridHeight();
        float gridCellDistance = (float) snapToGridWrapper.getColumnDistance();
        // Half the grid's extent plus the user offset, so the grid's corner moves to zero and the
        // grid is centred on the offset.
        float gridOffsetX = gridWidth * gridCellDistance / 2
                + snapToGridWrapper.getGridOffsetX();
        float gridOffsetZ = gridHeight * gridCellDistance / 2
                + snapToGridWrapper.getGridOffsetZ();

        point.x += gridOffsetX;
        point.z += gridOffsetZ;

        // Keeps the result within the grid: with width 10 and cell 1, x -6 shifts to -1, clamps to
        // 0 and returns as -5, the grid's edge.
        if (clamp) {
            if (point.x < 0) {
                point.x = 0;
            } else if (point.x > gridWidth * gridCellDistance) {
                point.x = gridWidth * gridCellDistance;
            }

            if (point.z < 0) {
                point.z = 0;
            } else if (point.z > gridHeight * gridCellDistance) {
                point.z = gridHeight * gridCellDistance;
            }
        }

        float xGridRatio = point.x / gridCellDistance;

        // Math.floor rather than a cast keeps negative values, possible without clamping, rounding
        // downward.
        int gridZValue = (int) Math.floor(point.z / gridCellDistance);
        int gridXValue = (int) Math.floor(xGridRatio);

        float zGridValUp = gridZValue * gridCellDistance;
        float zGridValDown = gridZValue * gridCellDistance + gridCellDistance;

        float xGridValUp = gridXValue * gridCellDistance;
        float xGridValDown = gridXValue * gridCellDistance + gridCellDistance;

        // Picks the nearer of the two surrounding lines; on an exact midpoint the <= picks the
        // lower one.
        point.z = (Math.abs((zGridValUp - point.z))
                <= Math.abs((zGridValDown - point.z))) ? zGridValUp : zGridValDown;
        point.x = (Math.abs((xGridValUp - point.x))
                <= Math.abs((xGridValDown - point.x))) ? xGridValUp : xGridValDown;

        point.x -= gridOffsetX;
        point.z -= gridOffsetZ;

        return point;
    }

    /**
     * Returns the plane as given when there is no grid or no owning object; otherwise it also sets
     * the component's gridTransform to a frame on the plane at the owner's bounding-box centre.
     */
    public static Plane snap(Plane plane, SnapToGridComponent tmpGrid) {
        if (tmpGrid != null && tmpGrid.getTransformObject() != null) {
            TransformObject tmp = tmpGrid.getTransformObject();
            // Inverting the owner's world rotation expresses the plane in the owner's unrotated
            // frame.
            Mat4 worldInvMat = tmp.getTransform().getWorldRotationTransform();
            worldInvMat.invert_();
            plane.transform(worldInvMat);
            Vec3 offset = new BBox(tmp.getBoundingBox()).getCenter();
            plane.projectPoint(offset);
            Mat4 planeTrans = new Mat4().set_(plane.getRotationMatrix());
            planeTrans.setTranslation(offset);

            Mat4 gridT = new Mat4(planeTrans);
            gridT.translate(0, 0.0025f, 0);

            tmpGrid.gridTransform.set(gridT);
            // planeTrans now maps into plane-local coordinates, where the grid spans x and z
            // around the projected centre.
            planeTrans.invert_();
            Vec3 planePos = new Vec3(plane.pos);
            planeTrans.transformAsPoint(planePos);
            planeTrans.transformAsPoint(new Vec3(offset));

            // The identity matrix snaps directly in the plane's frame, and clamping keeps the
            // position on the grid.
            planePos = snapPoint(planePos, new Mat4(),
                    tmpGrid.getSnapToGridInfoWrapper(), true);

            // Each matrix is inverted a second time, restoring the forward transforms, and they
            // are applied in reverse order to bring the position back to world space.
            planeTrans.invert_().transformAsPoint(planePos);
            worldInvMat.invert_().transformAsPoint(planePos);
            return plane.setPosition(planePos);
        }

        return plane;
    }

    public static void snapToSelection(Transform3D trans,
            TransformObject selectedObj) {
        SnapToGridComponent snapToGridComp =
                selectedObj.getComponent(SnapToGridComponent.class);

        if (snapToGridComp != null) {
            snapToSelection(trans, snapToGridComp);
        }
    }

    /**
     * Only the translation of trans is replaced; its rotation is kept.
     */
    public static void snapToSelection(Transform3D trans, SnapToGridComponent snapToGridComp) {
        Mat4 lcPosRot = new Mat4(trans);
        Plane lcPlane = new Plane(lcPosRot.getTranslation(), lcPosRot.getUp());
        snap(lcPlane, snapToGridComp);
        trans.setTranslation(lcPlane.pos);
    }

    public static void snap(TransformObject movingObj,
            SnapToGridComponent snapToGridComp) {
        if (snapToGridComp != null && snapToGridComp.getTransformObject() != null) {
            Mat4 objWorldT = movingObj.getComponent(TransformComponent.class).getWorldTransform();
            Plane objPlane = new Plane(objWorldT.getTranslation(), objWorldT.getUp());

            Plane posOnGrid = snap(objPlane, snapToGridComp);
            Vec3 selectedPos = posOnGrid.pos;
            Mat4 lcPosRot = new Mat4(movingObj.getTransform()
                    .transform.get());
            Vec3 lcEuler = lcPosRot.getEuler();
            lcPosRot.setIdentity();
            movingObj.setTransform(lcPosRot);
            // The world transform, taken before the reset, is inverted to turn the snapped world
            // position into the new local translation; the saved Euler rotation is then reapplied.
            objWorldT.invert();
            lcPosRot.setTranslation(objWorldT.transformAsPoint(selectedPos));
            lcPosRot.rotateEuler(lcEuler);
            movingObj.setTransform(lcPosRot);
        }
    }

    public static void setGridVisibleForGraph(TransformObject root, boolean visible) {
        setGridVisible(root, visible);
        for (TransformObject child : root.getChildrenList()) {
            setGridVisibleForGraph(child, visible);
        }
    }

    public static void setGridVisible(TransformObject obj, boolean visible) {
        for (SnapToGridComponent snapComp : obj.getComponents(SnapToGridComponent.class)) {
            snapComp.visible.set(visible);
        }
    }

    public static void fitGridToObject(TransformObject obj, TransformObject snapToObj) {
        SnapToGridComponent snapToGridComp =
                obj.getComponent(SnapToGridComponent.class);
        if (snapToGridComp != null) {
            fitGridToObject(snapToGridComp, snapToObj);
        }
    }

    /**
     * The cell size becomes the larger horizontal side of the bounding box: for a size of 2 by 5
     * by 3 it is 3.
     */
    public static void fitGridToObject(SnapToGridComponent gridComponent, TransformObject snapToObj) {
        gridComponent.gridCellDistance.set(getLargestSide(snapToObj));
    }

    public static float getLargestSide(TransformObject loc) {
        BBox bbox = new BBox(loc.getBoundingBox());
        Vec3 s = bbox.getSize();
        // We ignore height e.g. y.
        return (s.x > s.z) ? s.x : s.z;
    }
}
