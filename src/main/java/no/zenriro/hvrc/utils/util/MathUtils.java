/*
 * Static numeric helpers for animation and geometry: three-way min and max, clamping, linear and
 * cubic Hermite interpolation over primitives, boxed numbers, colors, tuples and transform
 * matrices, keyframe lookup in sorted time arrays, tolerance comparisons, and Euler/axis-angle
 * conversion. Every Hermite overload takes a HermitConstants built once per parameter value, so
 * one set of basis weights can be shared by several channels at the same instant. The class holds
 * no state.
 */
package no.zenriro.hvrc.utils.util;

import java.awt.Color;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

public class MathUtils {

    public static float length(float x, float y, float z) { return (float)Math.sqrt(x*x + y*y + z*z); }

    /**
     * When a ties with the maximum, a wins; otherwise c is returned unless b is strictly greater,
     * e.g. max(1, 3, 3) returns c.
     */
    public static float max(float a, float b, float c) {
        if (a >= b) {
            if (a >= c) {
                return a;
            }
        } else if (b > c) {
            return b;
        }
        return c;
    }

    public static float min(float a, float b, float c) {
        if (a <= b ) {
            if (a <= c) {
                return a;
            }
        } else if (b < c) {
            return b;
        }
        return c;
    }

    /**
     * Moves value toward zero by valueToRemove and snaps to 0 inside [-valueToRemove,
     * valueToRemove]: reduce(5, 2) = 3, reduce(-5, 2) = -3, reduce(1, 2) = 0.
     */
    public static float reduce(float value, float valueToRemove) {
        if (value > valueToRemove) {
            return value - valueToRemove;
        } else if (value < -valueToRemove) {
            return value + valueToRemove;
        }
        return 0f;
    }

    /**
     * Java's % keeps the dividend's sign, so a negative remainder is shifted by |m| into [0, |m|):
     * posMod(-1, 3) gives -1 + 3 = 2.
     */
    public static float posMod(float x, float m) {
        float mod = x % m;
        if (mod < 0.0f) {
            mod += Math.abs(m);
        }
        return mod;
    }

    public static int clamp(int value, int min, int max) { return (Math.min(Math.max(value, min), max)); }
    public static long clamp(long value, long min, long max) { return (Math.min(Math.max(value, min), max)); }
    /**
     * For an empty list the bounds become 0 and -1, so the result is -1 for any value.
     */
    public static int clamp(int value, List list) { return clamp(value, 0, list.size() - 1); } // clamp on list size
    public static float clamp(float value, float min, float max) { return (Math.min(Math.max(value, min), max)); }
    public static double clamp(double value, double min, double max) { return (Math.min(Math.max(value, min), max)); }

    /**
     * Splits each matrix into translation, scale and a rotation quaternion and blends them
     * separately; translation and scale are written last, so they hold even when the rotation
     * falls back.
     */
    public static Mat4 interpolateTransform(Mat4 from, Mat4 to, float t) {
        Vec3 fromPos = from.getTranslation();
        Vec3 toPos = to.getTranslation();
        Vec3 fromScale = from.getScale3();
        Vec3 toScale = to.getScale3();

        Quat4d fromQuat = from.getQuat4d();
        Quat4d toQuat = to.getQuat4d();
        // Interpolates in place and overwrites fromQuat, which is why the message below calls
        // from.getQuat4d() again to show the start rotation.
        fromQuat.interpolate(fromQuat, toQuat, (double) t);
        Mat4 res = new Mat4();
        res.set(fromQuat);
        float[] resFloats = res.toFloats();
        // Any NaN in the blended rotation makes the whole target matrix be copied, so the rotation
        // jumps to the end pose while translation and scale are still blended below.
        for (float f : resFloats) {
            if (Float.isNaN(f)) { // debug
                System.err.println("Interpolator failed to interpolate rotatation: " + t + " " + from.getQuat4d() + " " + toQuat + " = " + fromQuat);
                res.set(to);
                break;
            }
        }
        res.setTranslation(fromPos.interpolate_(toPos, t));
        res.setScale(fromScale.interpolate_(toScale, t));
        return res;
    }
    /**
     * Cubic Hermite segment from tm1 (parameter 0) to t (parameter 1), with start tangent tension
     * * (t - tm2) and end tangent tension * (tp1 - tm1); tension 0.5 gives Catmull-Rom tangents.
     * Here t is the third key, and the parameter lives in hc.
     */
    public static Vec3 interpolateTuple(Tuple3f tm2, Tuple3f tm1, Tuple3f t, Tuple3f tp1, HermitConstants hc) {
        Vec3 p0 = new Vec3(t).sub_(tm2).scale_(hc.tension);
        Vec3 p1 = new Vec3(tp1).sub_(tm1).scale_(hc.tension);
        Vec3 temp1 = new Vec3(tm1).scale_(hc.h1);
        Vec3 temp2 = new Vec3(t).scale_(hc.h2);
        p0.scale_(hc.h3);
        p1.scale_(hc.h4);
        Vec3 res = temp1.add_(temp2).add_(p0).add_(p1);
        return res;
    }

    /**
     * Same formula for 2D points: they are lifted into Vec3 for the arithmetic and only x and y of
     * the result are kept.
     */
    public static Point2f interpolateTuple2(Tuple2f tm2, Tuple2f tm1, Tuple2f t, Tuple2f tp1, HermitConstants hc) {
        Vec3 p0 = new Vec3(t).sub_(new Vec3(tm2)).scale_(hc.tension);
        Vec3 p1 = new Vec3(tp1).sub_(new Vec3(tm1)).scale_(hc.tension);
        Vec3 temp1 = new Vec3(tm1).scale_(hc.h1);
        Vec3 temp2 = new Vec3(t).scale_(hc.h2);
        p0.scale_(hc.h3);
        p1.scale_(hc.h4);
        Vec3 res3 = temp1.add_(temp2).add_(p0).add_(p1);
        return new Point2f(res3.x, res3.y);
    }

    public static Tuple3f interpolateTuple(Tuple3f from, Tuple3f to, float t) {
        Vec3 res = new Vec3();
        res.interpolate_(from, to, t);
        return res;
    }

    /**
     * Per-channel linear blend, rounded and clamped to 0..255, so t outside [0, 1] extrapolates
     * but saturates: red 100 to 200 at t = 1.5 gives 250, at t = 2 gives 300, clamped to 255.
     * Alpha is dropped and the result is opaque.
     */
    public static Color interpolateColor(Color from, Color to, float t) {
        int r = Math.round(from.getRed() + t * (to.getRed() - from.getRed()));
        int g = Math.round(from.getGreen() + t * (to.getGreen() - from.getGreen()));
        int b = Math.round(from.getBlue() + t * (to.getBlue() - from.getBlue()));
        r = Math.max(0, Math.min(255, r));
        g = Math.max(0, Math.min(255, g));
        b = Math.max(0, Math.min(255, b));
        return new Color(r, g, b);
    }

    /**
     * Blends the float RGB components from getColorComponents, which omit alpha; the cubic can
     * overshoot between keys, and clamping to [0, 1] keeps values inside the range the float Color
     * constructor accepts.
     */
    public static Color interpolateColor(Color tm2, Color tm1, Color t, Color tp1, HermitConstants hc) {
        // todo: check endpoint handling on hermit, may be flat instead of dependant on tm2 and tp1
        Vec3 res3 = interpolateTuple(new Color3f(tm2.getColorComponents(null)), new Color3f(tm1.getColorComponents(null)), new Color3f(t.getColorComponents(null)), new Color3f(tp1.getColorComponents(null)), hc);
        res3.clamp_(0f, 1f);
        return new java.awt.Color(res3.x, res3.y, res3.z);
    }

    public static float interpolateFloat(float from, float to, float t) { return (from + t * (to - from)); }
    public static float interpolateFloat(Float from, Float to, float t) { return (from + t * (to - from)); }
    /**
     * Scalar Hermite segment: keys 0, 0, 10, 10 with tension 0.5 at parameter 0.5 give p0 = 5, p1
     * = 5 and 0*0.5 + 10*0.5 + 5*0.125 + 5*(-0.125) = 5.
     */
    public static float interpolateFloat(float tm2, float tm1, float t, float tp1, HermitConstants hc) {
        float p0 = hc.tension * (t - tm2);
        float p1 = hc.tension * (tp1 - tm1);
        float res = tm1 * hc.h1 + t * hc.h2 + p0 * hc.h3 + p1 * hc.h4;
        return res;
    }
    public static float interpolateFloat(Float tm2, Float tm1, Float t, Float tp1, HermitConstants hc) {
        float p0 = hc.tension * (t - tm2);
        float p1 = hc.tension * (tp1 - tm1);
        float res = tm1 * hc.h1 + t * hc.h2 + p0 * hc.h3 + p1 * hc.h4;
        return res;
    }
    public static double interpolateDouble(double from, double to, float t) { return (from + t * (to - from)); }
    public static double interpolateDouble(Double from, Double to, float t) { return (from + t * (to - from)); }
    public static double interpolateDouble(double tm2, double tm1, double t, double tp1, HermitConstants hc) {
        double p0 = hc.tension * (t - tm2);
        double p1 = hc.tension * (tp1 - tm1);
        double res = tm1 * hc.h1 + t * hc.h2 + p0 * hc.h3 + p1 * hc.h4;
        return res;
    }
    public static double interpolateDoulbe(Double tm2, Double tm1, Double t, Double tp1, HermitConstants hc) {
        double p0 = hc.tension * (t - tm2);
        double p1 = hc.tension * (tp1 - tm1);
        double res = tm1 * hc.h1 + t * hc.h2 + p0 * hc.h3 + p1 * hc.h4;
        return res;
    }
    /**
     * Math.round sends halves up, so 10 to 20 at t = 0.25 gives 12.5 and returns 13; the narrowing
     * cast wraps any extrapolated result outside the byte range.
     */
    public static byte interpolateByte(byte from, byte to, float t) { return (byte)Math.round(from + t * (to - from)); }
    public static byte interpolateByte(Byte from, Byte to, float t) { return (byte)Math.round(from + t * (to - from)); }
    public static short interpolateShort(short from, short to, float t) { return (short)Math.round(from + t * (to - from)); }
    public static short interpolateShort(Short from, Short to, float t) { return (short)Math.round(from + t * (to - from)); }
    public static int interpolateInt(int from, int to, float t) { return Math.round(from + t * (to - from)); }
    public static int interpolateInt(Integer from, Integer to, float t) { return Math.round(from + t * (to - from)); }
    public static long interpolateLong(long from, long to, float t) { return Math.round((double) (from + t * (to - from))); }
    public static long interpolateLong(Long from, Long to, float t) { return Math.round((double) (from + t * (to - from))); }
    // pick the last one for objects
    public static Object interpolateObject(Object from, Object to, float t) { return to; }

    /**
     * Precomputes the Hermite basis for one parameter value: h1 and h2 weight the two end keys and
     * h3 and h4 the two tangents. At t = 0 only h1 is 1, at t = 1 only h2 is 1, and at t = 0.5
     * they are 0.5, 0.5, 0.125 and -0.125.
     */
    public static class HermitConstants {
        public float t;
        public float t2;
        public float t3;
        public float h1; 	// calculate basis function 1
        public float h2; 	// calculate basis function 2
        public float h3; 	// calculate basis function 3
        public float h4; 	// calculate basis function 4
        public float tension;
        public HermitConstants(float t, float tension) {
            this.t = t;
            this.tension = tension;
            this.t2 = t * t;
            this.t3 =  t2 * t;
            this.h1 =  2f * t3 - 3f * t2 + 1f; 	// calculate basis function 1
            this.h2 =  -2f * t3 + 3f * t2; 		// calculate basis function 2
            this.h3 =   t3 - 2f * t2 + t;		 	// calculate basis function 3
            this.h4 =  t3 - t2;					// calculate basis function 4
        }

    }

    /**
     * Piecewise-linear keyframe lookup for ascending times; before the first or after the last key
     * the end value is returned. Times {0, 1, 3}, values {10, 20, 40}, time 2 give i0 = 1, i1 = 2,
     * alpha = 0.5, result 30.
     */
    public static double interpolateDoubles(double[] times, double[] values, double time) {
        if (times==null || values==null || times.length!=values.length || times.length==0)
            throw new IllegalArgumentException("times and values must have equal length and have at least one element");
        // floorIndex gives -1 before the first key, which clamps to i0 = i1 = 0; at or past the
        // last key both clamp to the last index, so deltaT is 0 there, and also for duplicate
        // times or a single key.
        int i0=clamp(floorIndex(times, time), 0, times.length-1);
        int i1=clamp(floorIndex(times, time)+1, 0, times.length-1);
        double deltaT = times[i1] - times[i0];
        if(deltaT==0)
            return values[i0];
        double alpha = (time - times[i0]) / deltaT;
        return values[i0] + alpha * (values[i1]-values[i0]);
    }

    /**
     * Linear scan for the last key at or before time, assuming ascending order: -1 below times[0],
     * length - 1 when no key is greater. A NaN time compares false everywhere and gets the last
     * index.
     */
    static public int floorIndex(double[] times, double time) {
        for (int i=0; i<times.length; i++) {
            if (time < times[i]) return i-1;
        }
        return times.length-1;
    }

    public static float interpolateFloats(float[] times, float[] values, float time) {
        if (times==null || values==null || times.length!=values.length || times.length==0)
            throw new IllegalArgumentException("times and values must have equal length and have at least one element");
        int i0=clamp(floorIndex(times, time), 0, times.length-1);
        int i1=clamp(floorIndex(times, time)+1, 0, times.length-1);
        float deltaT = times[i1] - times[i0];
        if(deltaT==0)
            return values[i0];
        float alpha = (time - times[i0]) / deltaT;
        return values[i0] + alpha * (values[i1]-values[i0]);
    }

    static public int floorIndex(float[] times, float time) {
        for (int i=0; i<times.length; i++) {
            if (time < times[i]) return i-1;
        }
        return times.length-1;
    }

    /**
     * The same array or two nulls count as equal, one null or different lengths do not, and
     * elements use the default tolerance.
     */
    public static boolean isEqual(float[] a, float[] b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (!isEqual(a[i], b[i]))
                return false;
        return true;
    }
    public static boolean isEqual(float[] a, float[] b, float precision) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (!isEqual(a[i], b[i], precision))
                return false;
        return true;
    }

    /**
     * The tolerance is absolute; at magnitudes of 1 or more, adjacent floats already differ by
     * more than 1e-7, so only identical values pass.
     */
    public static boolean isEqual(float a, float b) {
        return (isEqual(a, b, 0.0000001f));
    }

    /**
     * Strict less-than: a difference exactly equal to precision is unequal, and any NaN input
     * gives false.
     */
    public static boolean isEqual(float a, float b, float precision) {
        return (Math.abs(a - b) < precision);
    }

    public static float distance(float fromX, float fromY, float fromZ, float toX, float toY, float toZ) {
        float deltaX = fromX - toX;
        float deltaY = fromY - toY;
        float deltaZ = fromZ - toZ;
        return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
    }

    public static float squaredDistance(float fromX, float fromY, float fromZ, float toX, float toY, float toZ) {
        float deltaX = fromX - toX;
        float deltaY = fromY - toY;
        float deltaZ = fromZ - toZ;
        return (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
    }

    /**
     * @param e1 x rotation axis i.e. roll
     * @param e2 y rotation axis i.e. yaw
     * @param e3 z rotation axis i.e. pitch
     * @return double array with x y z, angle
     */
    public static double[] toAxisAngle(double e1, double e2, double e3) {
        double x, y, z; // transformed axis
        double angle; // angle to rotate around actual axis
        // All-zero angles return the identity rotation, written as angle 0 about the y axis.
        if ((e1 == 0.0) && (e2 == 0.0) && (e3 == 0.0)) {
            return new double[] { 0, 1, 0, 0 };
        }
        // Builds the quaternion from half angles, with e2 feeding c1/s1, e3 feeding c2/s2 and e1
        // feeding c3/s3.
        double c1 = Math.cos(e2 / 2);
        double s1 = Math.sin(e2 / 2);
        double c2 = Math.cos(e3 / 2);
        double s2 = Math.sin(e3 / 2);
        double c3 = Math.cos(e1 / 2);
        double s3 = Math.sin(e1 / 2);
        double c1c2 = c1 * c2;
        double s1s2 = s1 * s2;
        double w = c1c2 * c3 - s1s2 * s3; // scalar
        x = c1c2 * s3 + s1s2 * c3;
        y = s1 * c2 * c3 + c1 * s2 * s3;
        z = c1 * s2 * c3 - s1 * c2 * s3;
        // w is the quaternion's scalar part, so 2 * acos(w) is the rotation angle, between 0 and
        // 2π.
        angle = 2.0 * Math.acos(w);

        // organize and normalize the angle and axis
        double norm = x * x + y * y + z * z;
        // A squared vector length of 0.001 or less is handled as a singularity: the axis becomes
        // the unit vector along the largest component, e.g. (-0.01, 0.005, 0) becomes (-1, 0, 0).
        if (norm > 0.001) { // isolate x, y, z
            norm = Math.sqrt(norm);
            x = x / norm;
            y = y / norm;
            z = z / norm;
        } else { // if on singularity
            double dominantAxis = 0.0;
            double dominantValue = x;
            int dominantAxisIdx = 0;
            if (Math.abs(x) > dominantAxis) {
                dominantAxis = Math.abs(x);
                dominantValue = x;
                dominantAxisIdx = 0;
            }
            if (Math.abs(y) > dominantAxis) {
                dominantAxis = Math.abs(y);
                dominantValue = y;
                dominantAxisIdx = 1;
            }
            if (Math.abs(z) > dominantAxis) {
                dominantAxis = Math.abs(z);
                dominantValue = z;
                dominantAxisIdx = 2;
            }
            double[] axis = {0.0, 0.0, 0.0};
            // unit axis carrying the sign of the dominant component
            axis[dominantAxisIdx] = dominantAxis / dominantValue;
            x = axis[0];
            y = axis[1];
            z = axis[2];
        }
        return new double[] { x, y, z, angle};
    }

    /**
     * @return double array with yaw, roll pitch
     */
    public static double[] toEuler(double x, double y, double z, double angle) {

        // The result order {c, a, b} follows toAxisAngle's parameter order e1, e2, e3: c, a and b
        // come from the same roles as e1, e2 and e3 there.
        double a, b, c;
        double sa = Math.sin(angle);
        double ca = Math.cos(angle);
        double ct = 1 - ca;
        double length = Math.sqrt(x * x + y * y + z * z);
        // A zero axis has no direction, so all three angles are reported as 0.
        if (length == 0.0) return new double[] { 0,0,0 };
        double nX = x / length;
        double nY = y / length;
        double nZ = z / length;

        // nX*nY*ct + nZ*sa is the sine of b; beyond ±0.998 b is pinned to ±π/2, c to 0, and the
        // whole rotation goes into a.
        if ((nX * nY * ct + nZ * sa) > 0.998) { // north pole singularity
            a = 2.0 * Math.atan2(nX * Math.sin(angle / 2), Math.cos(angle / 2.0));
            b = Math.PI / 2.0;
            c = 0;
            return new double[]{c, a, b};
        } else if ((nX * nY * ct + nZ * sa) < -0.998) { // south pole singularity
            a = -2.0 * Math.atan2(nX * Math.sin(angle / 2.0), Math.cos(angle / 2.0));
            b = -Math.PI / 2.0;
            c = 0;
            return new double[]{c, a, b};
        }
        // General case: a and c come from atan2 and lie in [-π, π], and b from asin lies in [-π/2,
        // π/2].
        a = Math.atan2((nY * sa - nX * nZ * ct), (1 - (nY * nY + nZ * nZ) * ct));
        b = Math.asin(nX * nY * ct + nZ * sa);
        c = Math.atan2((nX * sa - nY * nZ * ct), (1 - (nX * nX + nZ * nZ) * ct));

        return new double[]{c, a, b};
    }

    public static boolean containsNaN(Tuple3d v) {
        return Double.isNaN(v.x) || Double.isNaN(v.y) || Double.isNaN(v.z);
    }

    public static boolean containsInfinity(Tuple3d v) {
        return Double.isInfinite(v.x) || Double.isInfinite(v.y) || Double.isInfinite(v.z);
    }

    public static boolean containsNanOrInfinity(Tuple3d v) {
        return containsNaN(v) || containsInfinity(v);
    }

}
