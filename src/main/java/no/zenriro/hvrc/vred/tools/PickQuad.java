/*
 * Picks a point on a plane through Java3D scene picking. A hidden quad sits in its own BranchGroup
 * and is tested along the pixel's ray by a PickCanvas rooted at that group. The quad's corners are
 * kept untransformed in xyCoordTemplate. setRect changes the corners and fromTransform changes
 * pickPlaneT3D; both then rewrite the transformed corners into the QuadArray. The group is
 * pickable only while pick runs.
 */
package no.zenriro.hvrc.vred.tools;

import java.awt.geom.Rectangle2D;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;

public class PickQuad implements PickPlane {

    private static final boolean SHOW_PICK_PLANE = false;

    private QuadArray pickPlaneQuadArray; // quad polygon for picking

    public final BranchGroup pickPlaneBG;

    public final Mat4 pickPlaneT3D = new Mat4();

    private PickCanvas pickPlaneCanvas;

    private final Point3d[] xyCoordTemplate;

    private static final float PLANE_SIZE = 1000f;

    public PickQuad(View view) {
        this(view, PLANE_SIZE, PLANE_SIZE);
    }

    public PickQuad(View view, double width, double height) {
        // The corners lie at ±width and ±height, so the quad spans twice each size; the default of
        // 1000 gives a 2000 by 2000 square.
        xyCoordTemplate = new Point3d[] {
                new Point3d(-width, -height, 0),
                new Point3d(width, -height, 0),
                new Point3d(width, height, 0),
                new Point3d(-width, height, 0)
        };
        pickPlaneQuadArray = new QuadArray(4, GeometryArray.COORDINATES);
        pickPlaneQuadArray.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        pickPlaneQuadArray.setCoordinates(0, new float[12]);
        Appearance pickPlaneAppearance = new Appearance();
        PolygonAttributes polyAttr = new PolygonAttributes(PolygonAttributes.POLYGON_LINE,
                                                           PolygonAttributes.CULL_NONE, 0.0f);
        pickPlaneAppearance.setPolygonAttributes(polyAttr);
        RenderingAttributes ra = new RenderingAttributes();
        // Invisible geometry is not drawn, but Java3D still picks it.
        ra.setVisible(SHOW_PICK_PLANE);
        pickPlaneAppearance.setRenderingAttributes(ra);
        Shape3D pickPlaneShape = new Shape3D(pickPlaneQuadArray, pickPlaneAppearance);
        pickPlaneBG = new BranchGroup();
        pickPlaneBG.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
        pickPlaneBG.addChild(pickPlaneShape);

        pickPlaneBG.setPickable(false);
        Canvas3D canvas3D = view.getCanvas3D(0); // TODO: use best canvas if several?
        pickPlaneCanvas = new PickCanvas(canvas3D, pickPlaneBG);
        // Geometry mode with zero tolerance tests an exact ray against the quad, and these flags
        // supply the closest intersection point that pick returns.
        int pickFlags = 0
                | PickInfo.NODE
                | PickInfo.LOCAL_TO_VWORLD
                | PickInfo.CLOSEST_INTERSECTION_POINT
                | PickInfo.CLOSEST_GEOM_INFO
                ;
        pickPlaneCanvas.setFlags(pickFlags);
        pickPlaneCanvas.setMode(PickInfo.PICK_GEOMETRY);
        pickPlaneCanvas.setTolerance(0.0f);
    }

    /**
     * Replaces the local corners with the rectangle's corners in the order min-min, max-min,
     * max-max, min-max, then rewrites the transformed quad.
     */
    public void setRect(Rectangle2D rect) {
        xyCoordTemplate[0].set(rect.getX(), rect.getY(), 0);
        xyCoordTemplate[1].set(rect.getMaxX(), rect.getY(), 0);
        xyCoordTemplate[2].set(rect.getMaxX(), rect.getMaxY(), 0);
        xyCoordTemplate[3].set(rect.getX(), rect.getMaxY(), 0);
        applyTransform();
    }


    @Override
    public Vec3 pick(int x, int y) {
        pickPlaneBG.setPickable(true);
        pickPlaneCanvas.setShapeLocation(x, y);

        PickInfo pickInfo = pickPlaneCanvas.pickClosest();
        pickPlaneBG.setPickable(false);

        if (pickInfo != null) {
            return new Vec3(pickInfo.getClosestIntersectionPoint());
        }
        return null;
    }

    @Override
    public void fromTransform(Transform3D t3d) {
        pickPlaneT3D.set(t3d);
        applyTransform();
    }

    private void applyTransform() {
        // Transforms fresh copies so that xyCoordTemplate stays local and repeated transforms do
        // not accumulate.
        Point3d[] p3 = new Point3d[xyCoordTemplate.length];
        for (int i = 0; i < p3.length; i++) {
            p3[i] = new Point3d(xyCoordTemplate[i]);
            pickPlaneT3D.transform(p3[i]);
        }
        pickPlaneQuadArray.setCoordinates(0, p3);
    }

    @Override
    public void fromPosAndNormal(Tuple3f pos, Tuple3f n, Tuple3f upDir) {
        Mat4 t3d = posAndNormalToTransform(pos, n, upDir);
        fromTransform(t3d);
    }

    /**
     * Builds an orthonormal frame at pos. The normal becomes local x, and the direction from pos
     * toward the point upDir fixes local z. Then y = z × x, and z = x × y makes z perpendicular
     * again. For example, pos (0,0,0), n (0,0,1) and upDir (0,1,0) give x (0,0,1), y (1,0,0) and z
     * (0,1,0). upDir - pos must not be parallel to n, or the cross product is zero.
     */
    public static Mat4 posAndNormalToTransform(Tuple3f pos, Tuple3f n, Tuple3f upDir) {
        Vec3 xDir = new Vec3(n); // normal
        xDir.normalize();
        Vec3 yDir = new Vec3();
        Vec3 zDir = new Vec3();
        zDir.sub(upDir, pos);
        zDir.normalize();
        yDir.cross(zDir, xDir);
        yDir.normalize();
        zDir.cross(xDir, yDir);
        zDir.normalize();
        Matrix3f m33 = new Matrix3f();
        m33.setRow(0, xDir);
        m33.setRow(1, yDir);
        m33.setRow(2, zDir);
        // The rows hold the frame axes; inverting this orthonormal matrix transposes it, so the
        // axes become columns that map local axes into world space.
        m33.invert();
        Mat4 t3d = Mat4.fromTranslation(pos);
        // setRotation replaces only the 3x3 part and keeps the translation to pos.
        t3d.setRotation(m33);
        return t3d;
    }
}
