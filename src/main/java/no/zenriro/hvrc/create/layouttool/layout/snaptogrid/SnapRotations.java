/*
 * Snaps the yaw of a Java 3D transform to the nearest multiple of an interval given in degrees.
 * The interval comes from the object's SnapRotationComponent when present and positive, otherwise
 * from a shared, settable default of 45. The last method computes the correction angle, which is
 * then multiplied onto the transform as an extra rotation about Y.
 */
package no.zenriro.hvrc.create.layouttool.layout.snaptogrid;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Transform3D;

public class SnapRotations {

    private static double DEFAULT_SNAP_ROTATION_INTERVAL = 45;

    public static void setDefaultSnapRotationInterval(double val) {
        SnapRotations.DEFAULT_SNAP_ROTATION_INTERVAL = val;
    }

    public static double getDefaultSnapRotationInterval() {
        return DEFAULT_SNAP_ROTATION_INTERVAL;
    }

    public static void snapRotation(Transform3D t3d, TransformObject obj, boolean snap) {
        if (snap) {
            SnapRotationComponent comp = obj.getComponent(SnapRotationComponent.class);
            // A missing component or an interval of zero or less falls back to the shared default.
            if (comp != null && comp.rotationInterval.get() > 0) {
                snapRotation(t3d, comp);
            } else {
                snapRotation(t3d, DEFAULT_SNAP_ROTATION_INTERVAL);
            }
        }
    }

    public static void snapRotation(Transform3D t3d, SnapRotationComponent snapComp) {
        snapRotation(t3d, snapComp.rotationInterval.get());
    }

    public static void snapRotation(Transform3D t3d, double interval) {
        Mat4 m = new Mat4(t3d);
        Vec3 rot = m.getEuler();
        // Right-multiplying adds a Y rotation by the correction, e.g. yaw 50° with interval 45°
        // gives round(50/45)=1, so 45-50 = -5°.
        t3d.mul(new Mat4().rotateEuler(0, (float) snapRotation(rot.y, Math.toRadians(interval)), 0));
    }

    public static double snapRotation(double current, double snapRadians) {
        // Returns the signed offset to the nearest multiple, not the snapped angle; ties round
        // upward, so 22.5° with a 45° step gives +22.5.
        return (((double) Math.round(current / snapRadians)) * snapRadians) - current;
    }
}
