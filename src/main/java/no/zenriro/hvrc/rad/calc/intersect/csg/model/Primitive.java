/*
 * Base of the basic solids. It keeps the placement matrix and its inverse and maps world queries
 * into local space. It then hands them to the subclass's local segment cutter, local distance and
 * local box. The static helpers slab and quadraticInside solve one-axis and quadratic inequalities
 * on the line parameter t, for subclasses that cut lines analytically.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsMemory;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.vecmath.Matrix4f;

/**
 * A basic solid defined in its own local space and placed by localToWorld. Segment parameters do
 * not change under an affine map, so segments are cut in local space.
 */
public abstract class Primitive extends Node {
    public final Matrix4f localToWorld;
    final Matrix4f worldToLocal;
    /**
     * Smallest stretch of localToWorld: a local distance times this never exceeds the world
     * distance.
     */
    final float minScale;

    Primitive(Mat4 localToWorld) {
        this.localToWorld = localToWorld.getMatrix4f();
        this.worldToLocal = new Matrix4f(this.localToWorld);
        this.worldToLocal.invert();
        // Matrix4f.getScale gives the largest stretch of worldToLocal, whose reciprocal is the
        // smallest stretch of localToWorld; the 1.01 keeps the result just below it. Example:
        // scaling x by 2 and y by 0.5 gives getScale 2 and minScale 1/2.02 ≈ 0.495, just under
        // 0.5.
        this.minScale = 1f / (1.01f * worldToLocal.getScale());
    }

    /**
     * Inside parts of the local line p(t) = s + t d for t in 0..1.
     */
    abstract void getLocalSegments(float sx, float sy, float sz, float dx, float dy, float dz, Segments result);

    abstract float getLocalDistance(float x, float y, float z);

    /**
     * Local box {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    abstract float[] getLocalBounds();

    @Override
    public void getSegments(Segment segment, Segments result, SegmentsMemory memory) {
        Matrix4f m = worldToLocal;
        float sx = segment.start.x, sy = segment.start.y, sz = segment.start.z;
        float ex = segment.end.x, ey = segment.end.y, ez = segment.end.z;
        // Both ends are transformed as points, so the translation column m03..m23 is included.
        float lsx = m.m00 * sx + m.m01 * sy + m.m02 * sz + m.m03;
        float lsy = m.m10 * sx + m.m11 * sy + m.m12 * sz + m.m13;
        float lsz = m.m20 * sx + m.m21 * sy + m.m22 * sz + m.m23;
        float lex = m.m00 * ex + m.m01 * ey + m.m02 * ez + m.m03;
        float ley = m.m10 * ex + m.m11 * ey + m.m12 * ez + m.m13;
        float lez = m.m20 * ex + m.m21 * ey + m.m22 * ez + m.m23;
        result.clear();
        // The local direction is the difference of the local ends, so t=0 and t=1 still land on
        // the segment's ends and the returned t ranges apply to the world segment unchanged.
        getLocalSegments(lsx, lsy, lsz, lex - lsx, ley - lsy, lez - lsz, result);
    }

    @Override
    public float getDistance(float x, float y, float z) {
        Matrix4f m = worldToLocal;
        // The scaling keeps the world bound conservative. Under a uniform scale of 3, minScale is
        // 3/1.01 ≈ 2.97, so a local distance of 1 is reported as about 2.97.
        return minScale * getLocalDistance(
                m.m00 * x + m.m01 * y + m.m02 * z + m.m03,
                m.m10 * x + m.m11 * y + m.m12 * z + m.m13,
                m.m20 * x + m.m21 * y + m.m22 * z + m.m23);
    }

    @Override
    public void addBounds(float[] bounds) {
        float[] b = getLocalBounds();
        Matrix4f m = localToWorld;
        // The bits of c pick the corner: bit 0 takes max x, bit 1 max y and bit 2 max z, so c=5 is
        // (maxX, minY, maxZ). Mapping all eight corners keeps a rotated box inside the world
        // bounds.
        for (int c = 0; c < 8; c++) {
            float x = b[(c & 1) == 0 ? 0 : 3], y = b[(c & 2) == 0 ? 1 : 4], z = b[(c & 4) == 0 ? 2 : 5];
            float wx = m.m00 * x + m.m01 * y + m.m02 * z + m.m03;
            float wy = m.m10 * x + m.m11 * y + m.m12 * z + m.m13;
            float wz = m.m20 * x + m.m21 * y + m.m22 * z + m.m23;
            bounds[0] = Math.min(bounds[0], wx);
            bounds[1] = Math.min(bounds[1], wy);
            bounds[2] = Math.min(bounds[2], wz);
            bounds[3] = Math.max(bounds[3], wx);
            bounds[4] = Math.max(bounds[4], wy);
            bounds[5] = Math.max(bounds[5], wz);
        }
    }

    /**
     * Parameter interval where lo <= s + t d <= hi, intersected with [tMin, tMax]; null if empty.
     */
    static float[] slab(float s, float d, float lo, float hi, float tMin, float tMax) {
        // With no motion along this axis the line runs parallel to the slab, so it is inside for
        // the whole range or not at all.
        if (Math.abs(d) < 1e-12f) {
            return s >= lo && s <= hi ? new float[] {tMin, tMax} : null;
        }
        // Example: s=0, d=2, lo=-1, hi=1 on [0,1] gives t0=-0.5 and t1=0.5, hence [0, 0.5]. A
        // negative d swaps t0 and t1, which the min/max undo. A range that only touches one point
        // returns null.
        float t0 = (lo - s) / d, t1 = (hi - s) / d;
        float a = Math.max(tMin, Math.min(t0, t1)), b = Math.min(tMax, Math.max(t0, t1));
        return a < b ? new float[] {a, b} : null;
    }

    /**
     * Writes the part of [tMin, tMax] where a t^2 + b t + c < 0 into result.
     */
    static void quadraticInside(double a, double b, double c, float tMin, float tMax, Segments result) {
        // In the linear case b > 0 means the expression is negative below the root. When both a
        // and b vanish, the sign of c decides the whole range.
        if (Math.abs(a) < 1e-12) {
            if (Math.abs(b) < 1e-12) {
                if (c < 0) {
                    result.addAtEnd(tMin, tMax);
                }
                return;
            }
            double root = -c / b;
            if (b > 0) {
                addClipped(result, -Double.MAX_VALUE, root, tMin, tMax);
            } else {
                addClipped(result, root, Double.MAX_VALUE, tMin, tMax);
            }
            return;
        }
        // Without two distinct roots the quadratic keeps one sign apart from at most one touching
        // point, so it is inside everywhere when a < 0 and nowhere otherwise.
        double disc = b * b - 4 * a * c;
        if (disc <= 0) {
            if (a < 0) {
                result.addAtEnd(tMin, tMax);
            }
            return;
        }
        double sq = Math.sqrt(disc);
        double r0 = (-b - sq) / (2 * a), r1 = (-b + sq) / (2 * a);
        double lo = Math.min(r0, r1), hi = Math.max(r0, r1);
        // Example: a=1, b=0, c=-1 has roots -1 and 1, clipped to [0,1]. When a < 0 the lower outer
        // piece is added before the upper one, keeping addAtEnd calls in ascending order.
        if (a > 0) {
            addClipped(result, lo, hi, tMin, tMax);
        } else {
            addClipped(result, -Double.MAX_VALUE, lo, tMin, tMax);
            addClipped(result, hi, Double.MAX_VALUE, tMin, tMax);
        }
    }

    private static void addClipped(Segments result, double from, double to, float tMin, float tMax) {
        // Clipping happens in double before the cast; empty or single-point overlaps are dropped.
        float f = (float) Math.max(from, tMin), t = (float) Math.min(to, tMax);
        if (f < t) {
            result.addAtEnd(f, t);
        }
    }
}
