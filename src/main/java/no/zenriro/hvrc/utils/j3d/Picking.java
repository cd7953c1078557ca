package no.zenriro.hvrc.utils.j3d;

import java.awt.event.MouseEvent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.SceneGraphPath;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.picking.PickTool;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Wraps a PickCanvas. Each pick() stores its results in fields, and the getters return whatever
 * the latest pick() assigned before it returned.
 */
public class Picking {

    private boolean pickingSuccess = false;
    private PickCanvas pickCanvas = null;
    private SceneGraphPath sceneGraphPath = null;
    private PickIntersection pickIntersection = null;
    private PickResult pickResult = null;
    private Transform3D t3d = new Transform3D();
    private Point3d p3dIntersection = null;
    private Vector3f vWNormal = new Vector3f();

    public Picking(Canvas3D c, BranchGroup branchGroup) {
        pickCanvas = new PickCanvas(c, branchGroup);
        // Intersect-info mode makes intersection points and normals available. A tolerance of 0
        // makes PickCanvas cast a ray rather than a cone.
        pickCanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
        pickCanvas.setTolerance(0.0f);
    }

    public Picking(Canvas3D c, Locale locale) {
        pickCanvas = new PickCanvas(c, locale);
        pickCanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
        pickCanvas.setTolerance(0.0f);
    }

    public PickCanvas getPickCanvas() {
        return pickCanvas;
    }

    public Object getUserData() {
        // This throws if no pick has produced a result yet.
        return pickResult.getObject().getUserData();
    }

    public Point3d getIntersection() {
        return p3dIntersection;
    }

    public PickResult getPickResult() {
        return pickResult;
    }

    public Transform3D getTransform3D() {
        return t3d;
    }

    public Vector3f getNormal() {
        if (pickIntersection != null && pickIntersection.getPointNormal() != null) {
            return pickIntersection.getPointNormal();
        }
        return new Vector3f();
    }

    /**
     * Get the vw normal of the primitive.
     * 
     * @return the normal, or a zero vector if there is no intersection
     */
    public Vector3f getVWNormal() {
        if ((pickIntersection != null) && (pickIntersection.getPrimitiveCoordinatesVW() != null)) {
            // The same vWNormal instance is returned every time, so the next call overwrites it.
            // Callers that keep the value must copy it.
            vWNormal.set(computeNormal(pickIntersection.getPrimitiveCoordinatesVW()));
            return vWNormal;
        }
        return new Vector3f();
    }

    /**
     * Pick the object.
     * 
     * @param event
     * @return true if something was picked
     */
    public boolean pick(java.awt.event.MouseEvent event) {
        pickCanvas.setShapeLocation(event);
        return pick();
    }

    /**
     * Pick the object.
     * 
     * @param x
     * @param y
     * @return true if something was picked
     */
    public boolean pick(int x, int y) {
        pickCanvas.setShapeLocation(x, y);
        return pick();
    }

    /**
     * Pick the object.
     * 
     * @return true if something was picked
     */
    public boolean pick() {
        // pickClosest returns null when nothing is hit. The exception that follows, like any other
        // failure here, turns the pick into false.
        try {
            pickResult = pickCanvas.pickClosest();
            pickResult.setFirstIntersectOnly(true);
            // get first element of result
            pickIntersection = pickResult.getIntersection(0);
            // get intersection point
            p3dIntersection = pickIntersection.getPointCoordinates();
            // get scene graph path
            sceneGraphPath = pickResult.getSceneGraphPath();
            // get transform of closest pickresult
            t3d = sceneGraphPath.getTransform();
            // transform the point
            t3d.transform(p3dIntersection);

            pickingSuccess = true;
        } catch (Exception e) {
            pickingSuccess = false;
        }
        return pickingSuccess;
    }

    /**
     * calculate normal of primitive assume that it is a polygon: the points must be traversed in a specific direction in
     * order to get the right normal.
     * 
     * @param coord
     *            the points of the primitive.
     * @return the normal
     */
    private Vector3d computeNormal(Point3d coord[]) {
        Vector3d normal = new Vector3d();

        Vector3d p0 = new Vector3d();
        Vector3d p1 = new Vector3d();

        // Calculate two vectors: one on each edge
        p0.sub(coord[0], coord[1]);
        p1.sub(coord[2], coord[1]);
        // Normalize
        p0.normalize();
        p1.normalize();

        // Take cross product to get normal
        normal.cross(p1, p0);
        normal.normalize();

        return normal;
    }

}
