package no.zenriro.hvrc.utils.j3d;

import org.jogamp.vecmath.Tuple3f;

/**
 * Closest points between two line segments. The results of the last {@link #calculate} stay in
 * the public fields, so one instance can be reused.
 */
public class SegmentSegmentDistance {

	/** Closest point on the first segment. */
	public final Vec3 c1 = new Vec3();
	/** Closest point on the second segment. */
	public final Vec3 c2 = new Vec3();
	/** Squared distance between c1 and c2. */
	public float squaredDistance;

	private final Vec3 d1 = new Vec3();
	private final Vec3 d2 = new Vec3();
	private final Vec3 r = new Vec3();

	/**
	 * Finds the closest points of segments p1-q1 and p2-q2 and returns their squared distance. A
	 * segment whose ends coincide counts as a point.
	 */
	public float calculate(Tuple3f p1, Tuple3f q1, Tuple3f p2, Tuple3f q2) {
		d1.sub(q1, p1);
		d2.sub(q2, p2);
		r.sub(p1, p2);
		float a = d1.dot(d1);
		float e = d2.dot(d2);
		float f = d2.dot(r);
		float s, t;
		if (a <= 0f && e <= 0f) {
			s = t = 0f;
		} else if (a <= 0f) {
			s = 0f;
			t = clamp01(f / e);
		} else {
			float c = d1.dot(r);
			if (e <= 0f) {
				t = 0f;
				s = clamp01(-c / a);
			} else {
				float b = d1.dot(d2);
				float denom = a * e - b * b;
				// Parallel segments (denom 0) start from s = 0.
				s = denom != 0f ? clamp01((b * f - c * e) / denom) : 0f;
				t = (b * s + f) / e;
				if (t < 0f) {
					t = 0f;
					s = clamp01(-c / a);
				} else if (t > 1f) {
					t = 1f;
					s = clamp01((b - c) / a);
				}
			}
		}
		c1.scaleAdd(s, d1, p1);
		c2.scaleAdd(t, d2, p2);
		squaredDistance = c1.distanceSquared(c2);
		return squaredDistance;
	}

	private static float clamp01(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
