package no.zenriro.hvrc.create.util.parametric.room;

import java.util.List;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Builds a flat horizontal polygon, such as a floor or ceiling, from the wall end points at a
 * given height.
 */
public class WallGroupSurface {

	private static final Vector3f upNormal = new Vector3f(0.0f, 1, 0.0f);
	private static final Vector3f downNormal = new Vector3f(0.0f, -1, 0.0f);

	//TODO set the upper points a little bit higher than the lower points, depending on upward or downward facing,
	//to avoid z fighting.
	public static GeometryArray createSurface(List<EndPointsWrapper> endPoints, double y, 
			boolean upward, boolean invertOrientation) {
		
		int listSize = endPoints.size();
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		Object[] eps = endPoints.toArray();
		Point3d[] points = new Point3d[listSize];

		// With three or more points, the polygon of the first end points is converted, and its
		// normal is taken from the first three vertices of the result. A downward normal forces
		// invertOrientation off. With fewer points the flag is used as passed.
		if(endPoints.size() > 2) {	// do the test if we always have positive surface normals on an upright surface
			Point3f[] pf = new Point3f[3];
			pf[0] = new Point3f();
			pf[1] = new Point3f();
			pf[2] = new Point3f();
			Point3d[] pd = new Point3d[listSize];

			GeometryInfo tg = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
			for(int i=0; i<eps.length; i++) pd[i] = ((EndPointsWrapper)eps[i]).getEndPoints()[0];
			tg.setCoordinates(pd);
			tg.setStripCounts(new int[] {listSize});
			GeometryArray ga = tg.getGeometryArray();
			ga.getCoordinate(0, pf[0]);
			ga.getCoordinate(1, pf[1]);
			ga.getCoordinate(2, pf[2]);
			Vector3f v3f = computeNormal(pf);

			// if the normal points downwards, do not invert the orientation
			if(v3f.y < 0)
				invertOrientation = false;
		}
		
		Vector3f[] normals = new Vector3f[listSize];

		// Reversing the list order flips the winding, which decides whether the face is
		// front-facing from above or below. Index 0 or 1 of each pair picks which end point is
		// used.
		for(int i=0; i<eps.length; i++) {
			Point3d p;
			if(!upward) {
				p= invertOrientation ? new Point3d
					(((EndPointsWrapper)eps[eps.length-i-1]).getEndPoints()[0])
					: new Point3d
					(((EndPointsWrapper)eps[i]).getEndPoints()[1]);
			} else {
				p= invertOrientation ? new Point3d
					(((EndPointsWrapper)eps[i]).getEndPoints()[0])
					: new Point3d
					(((EndPointsWrapper)eps[eps.length-i-1]).getEndPoints()[1]);
			}
			Point3d q = new Point3d(p);
			// Every vertex is flattened to the requested height.
			q.y = y;
			points[i] = q;
			if(upward)
				normals[i] = upNormal;
			else
				normals[i] = downNormal;

		}
		int[] stripCount = {listSize};
		gi.setCoordinates(points);
		gi.setNormals(normals);
		gi.setStripCounts(stripCount);
		GeometryArray ga = gi.getGeometryArray();

		return ga;
	}

	/**
	 * Normal is (p2 - p1) × (p0 - p1), normalised. With p0 = (1,0,0), p1 = origin and p2 = (0,0,1)
	 * it is (0,1,0). Fewer than three points return +Y.
	 */
	public static Vector3f computeNormal(Point3f[] points) {
		Vector3f v0 = new Vector3f(0, 1, 0);
		if(points.length >= 3) {
			Vector3f v1 = new Vector3f();
			Vector3f v2 = new Vector3f();
			v1.sub(points[0], points[1]);
			v2.sub(points[2], points[1]);

			v1.normalize();
			v2.normalize();
			// NOTE: the normal is computed as v2.cross(v1).
			v0.cross(v2, v1);
			v0.normalize();
		}
		return v0;
	}

}
