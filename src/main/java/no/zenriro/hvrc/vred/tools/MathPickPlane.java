/*
 * Picks a point on a plane by pure geometry, without scene picking. PickRayCreator turns a pixel
 * into a ray, and w2l moves that ray into the plane's local frame. The ray is then intersected
 * with local z = 0, checked against the optional xy bounds and mapped back with l2w. fromTransform
 * and fromPosAndNormal set both matrices together, one as the inverse of the other.
 */
package no.zenriro.hvrc.vred.tools;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.geometry.ColorCube;
import org.jogamp.vecmath.Tuple3f;

public class MathPickPlane implements PickPlane {
    /**
     * Demo that views a color cube, places the plane two units along x and prints the picked point
     * on each mouse press.
     */
    public static void main(String[] argv) {
        ObjectViewer viewer = ObjectViewer.view(SGUtils.wrapInBrancGroup(new Node[]{new ColorCube()}));
        final MathPickPlane mathPickPlane = new MathPickPlane(viewer.canvas3D.getView(), new Rectangle2D.Float(-2, -2, 4, 4));
        Mat4 t3d = new Mat4().translate(2, 0, 0);
        mathPickPlane.fromTransform(t3d);
        viewer.canvas3D.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                System.out.println("ray: " + mathPickPlane.pick(e.getX(), e.getY()));
            }
        });

    }

    private final Rectangle2D.Float localBounds;
    public final PickRayCreator rayCreator;
    private final Mat4 l2w = new Mat4();
    private final Mat4 w2l = new Mat4();

    public MathPickPlane(View view) {
        this(view, null);
    }

    /**
     * @param view
     * @param localBounds Optional, rectangle size in xy plane in the local coordinate system, assuming normal pointing in z direction
     */
    public MathPickPlane(View view, Rectangle2D.Float localBounds) {
        this.localBounds = localBounds;
        rayCreator = new PickRayCreator(view);
    }

    @Override
    public Vec3 pick(int x, int y) {
        return toWorld(pickLocal(x, y));
    }

    public Vec3 toWorld(Vec3 localVec) {
        if (localVec == null)
            return null;
        return (Vec3) l2w.transformAsPoint(new Vec3(localVec));
    }

    public Vec3 pickLocal(int x, int y) {
        PickRayCreator.Ray pickRay = rayCreator.getRay(x, y);
        return pickLocal(pickRay);
    }

    /**
     * Calculate pick in local coords
     */
    public Vec3 pickLocal(PickRayCreator.Ray pickRay) {
        if (pickRay == null)
            return null;
        Vec3 start = (Vec3) w2l.transformAsPoint(new Vec3(pickRay.origin));
        Vec3 dir = (Vec3) w2l.transformAsVector(new Vec3(pickRay.direction));
        // A ray with dir.z 0 runs parallel to the plane and never meets it. When start.z and dir.z
        // share a sign, the ray points away from z = 0.
        if (dir.z == 0 || start.z * dir.z > 0) // no relevant intersections
            return null;
        // Stepping by -t along dir cancels start.z. For example, start.z 5 and dir.z -1 give t =
        // -5, so point = start + 5·dir, whose z is 0.
        final float t = start.z / dir.z;
        Vec3 point = new Vec3().scaleAdd_(-t, dir, start);
        if (localBounds != null && !localBounds.contains(point.x, point.y))
            return null;
        return point;
    }

    @Override
    public void fromTransform(Transform3D t3d) {
        l2w.set(t3d);
        w2l.set_(l2w).invert_();
    }

    @Override
    public void fromPosAndNormal(Tuple3f pos, Tuple3f n, Tuple3f upDir) {
        Mat4 t3d = PickQuad.posAndNormalToTransform(pos, n, upDir);
        fromTransform(t3d);
    }

    public Vec3 getNormal() {
        // The plane's world normal is its local z axis carried through l2w and normalized.
        return ((Vec3) l2w.transformAsVector(new Vec3(0, 0, 1))).normalize_();
    }

}
