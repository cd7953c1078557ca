/*
 * Holds a plane as a point and a normal and intersects rays with it; fromTransform or
 * fromPosAndNormal must set the plane before pick is called.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Tuple3f;

public class MyPickPlane {

    private Vec3 p;
    private Vec3 n;

    public MyPickPlane() {
        p = new Vec3();
        n = new Vec3();
    }

    public void fromTransform(Mat4 t) {
        n.set(t.getForward());
        p.set(t.getTranslation());
    }

    public void fromPosAndNormal(Tuple3f p0, Tuple3f planeNormal3ff, Tuple3f sourcePoint3f) {

        Vec3 planeNormal = new Vec3(planeNormal3ff);
        planeNormal.normalize();


        Vec3 v0 = new Vec3();
        Vec3 v2 = new Vec3();
        v2.sub(sourcePoint3f, p0);
        v2.normalize();
        v0.cross(v2, planeNormal);
        v0.normalize();
        v2.cross(planeNormal, v0);
        v2.normalize();


        Matrix3f r = new Matrix3f();
        // The rows are the normal and two unit vectors perpendicular to it, the last being the
        // direction to the source point with its normal part removed.
        r.setRow(0, planeNormal);
        r.setRow(1, v0);
        r.setRow(2, v2);
        r.invert();


        Mat4 t = Mat4.fromTranslation(p0);
        t.setRotation(r);
        fromTransform(t);
    }

    public Vec3 pick(Vec3 fromPosition, Vec3 direction) {
        float d = -p.dot(n);
        float bot = direction.dot(n);
        if (bot == 0)
            return null;
        // Solves n·(o + t·dir) = n·p for t; t may be negative, so hits behind the origin are
        // returned too.
        float t = -(fromPosition.dot(n) + d) / bot;
        return new Vec3().scaleAdd_(t, direction, fromPosition);
    }
}
