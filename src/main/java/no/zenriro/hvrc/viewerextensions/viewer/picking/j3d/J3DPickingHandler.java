package no.zenriro.hvrc.viewerextensions.viewer.picking.j3d;

import java.awt.Point;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.vecmath.Point3d;

/**
 * Picks the geometry of a branch under a point of a canvas. The shapes need their geometry
 * pickable (see PickTool.setCapabilities) when the branch is live.
 */
public class J3DPickingHandler {

    private final PickCanvas pickCanvas;

    public J3DPickingHandler(Canvas3D canvas, BranchGroup pickBG) {
        pickCanvas = new PickCanvas(canvas, pickBG);
        pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
        pickCanvas.setFlags(PickInfo.NODE | PickInfo.LOCAL_TO_VWORLD | PickInfo.CLOSEST_INTERSECTION_POINT);
        pickCanvas.setTolerance(0.0f);
    }

    /**
     * @return the closest hit under the canvas point, or null when nothing is hit
     */
    public J3DPickEvent pick(Point point) {
        pickCanvas.setShapeLocation(point.x, point.y);
        PickInfo pickInfo = pickCanvas.pickClosest();
        if (pickInfo == null)
            return null;
        // The intersection point is in the local coordinates of the shape hit.
        Point3d hit = new Point3d(pickInfo.getClosestIntersectionPoint());
        Transform3D localToVworld = pickInfo.getLocalToVWorld();
        localToVworld.transform(hit);
        return new J3DPickEvent(pickInfo.getNode(), new double[] {hit.x, hit.y, hit.z});
    }
}
