package no.zenriro.hvrc.utils.intersection;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;

/**
 * The Minkowski difference A - B of two point sets: every a - b. Two convex shapes overlap exactly
 * when the convex hull of their difference contains the origin.
 */
public class MinkowskiDifference {

	private final List<Point3f> points;

	public MinkowskiDifference(List<? extends Tuple3f> a, List<? extends Tuple3f> b) {
		points = new ArrayList<>(a.size() * b.size());
		for (Tuple3f pa : a) {
			for (Tuple3f pb : b) {
				Point3f p = new Point3f(pa);
				p.sub(pb);
				points.add(p);
			}
		}
	}

	public List<Point3f> getPoints() {
		return points;
	}

	/** {min, max} of the difference. */
	public Point3f[] getBoundingBox() {
		return TupleUtil.getBoundingBox(points);
	}
}
