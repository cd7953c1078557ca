/*
 * Turns a canvas pixel into a pick ray by letting a PickCanvas on the view's first canvas compute
 * its pick shape. The BranchGroup from SGUtils only satisfies the constructor and is never picked
 * against here.
 */
package no.zenriro.hvrc.vred.tools;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PickRay;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class PickRayCreator {
    private final PickCanvas pickPlaneCanvas;

    public PickRayCreator(View view) {
        Canvas3D canvas3D = view.getCanvas3D(0); // TODO: use best canvas if several?
        pickPlaneCanvas = new PickCanvas(canvas3D, SGUtils.createBranchGroup());
        // With zero tolerance the pick shape is a plain ray rather than a cone, which is what
        // getRay expects.
        pickPlaneCanvas.setTolerance(0.0f);
    }

    public Ray getRay(int x, int y) {
        pickPlaneCanvas.setShapeLocation(x, y);
        Object shape = pickPlaneCanvas.getPickShape();
        if (!(shape instanceof PickRay))
            return null;
        PickRay pickRay = (PickRay) shape;
        Point3d start = new Point3d();
        Vector3d dir = new Vector3d();
        pickRay.get(start, dir);
        // Origin and direction come back as new Vec3 values, which MathPickPlane maps through its
        // w2l matrix.
        return new Ray(new Vec3(start), new Vec3(dir));
    }


    public static class Ray {
        public final Vec3 origin;
        public final Vec3 direction;

        Ray(Vec3 origin, Vec3 direction) {
            this.origin = origin;
            this.direction = direction;
        }

        @Override
        public String toString() {
            return "Ray{" +
                   "origin=" + origin +
                   ", direction=" + direction +
                   '}';
        }
    }
}
