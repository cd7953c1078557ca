/*
 * Static vector-geometry helpers for three-component float tuples: basic arithmetic, bounding
 * boxes, polygon normals and planes, projections, vertex ordering, Euler/axis-angle conversion and
 * a rotating-calipers bounding rectangle. Methods that return a tuple allocate a new one, while
 * normalize, transform, updateBoundingBox, flattenTriangleOnAxis and sortCounterClockwise
 * overwrite their arguments in place. The higher-level routines are built on the small ones:
 * getNormal uses sub, normalize, dot and cross; sortCounterClockwise uses signedAngle and
 * getNormal; the rectangle search uses projectPointToLine and distance. Most methods return null,
 * NaN or -1 rather than throwing when given null input.
 */
package no.zenriro.hvrc.utils.intersection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.utils.util.MathUtils;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

public class TupleUtil {

	/**
	 * Returns the unit-length cross product, not the raw one, so its length cannot be used as an
	 * area; for example (1,0,0) and (0,1,0) give (0,0,1).
	 */
	public static Vector3f cross(Tuple3f a, Tuple3f b) {
		if (a == null || b == null)
			return null;
		Vector3f res = new Vector3f(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
		normalize(res);
		return res;
	}

	public static float dot(Tuple3f a, Tuple3f b) {
		if (a == null || b == null)
			return Float.NaN;
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	/**
	 * Copies both inputs before normalizing so the callers' tuples are not changed; the result is
	 * the unsigned angle in radians from the dot product of the two unit vectors.
	 */
	public static float angle(Tuple3f u, Tuple3f v) {
		Vector3f a = new Vector3f(u);
		Vector3f b = new Vector3f(v);
		normalize(a);
		normalize(b);
		return (float) Math.acos(dot(a, b));
	}

	/**
	 * The sign comes from the largest-magnitude component of the cross product, so it is negative
	 * when that component is negative, and zero-length cross products (parallel inputs) keep the
	 * positive angle.
	 */
	public static float signedAngle(Tuple3f u, Tuple3f v) {
		float a = angle(u, v);
		Vector3f c = cross(u, v);
		if (length(c) > 0) {
			int axis = getDominantAxis(c);
			if (axis == 0 && c.x < 0 || axis == 1 && c.y < 0 || axis == 2 && c.z < 0)
				a = -a;
		}
		return a;
	}

	public static Vector3f sub(Tuple3f a, Tuple3f b) {
		if (a == null || b == null)
			return null;
		return new Vector3f(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3f add(Tuple3f a, Tuple3f b) {
		if (a == null || b == null)
			return null;
		return new Vector3f(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	/**
	 * Returns -1 for null, which distance also yields when either argument is null, since sub then
	 * returns null.
	 */
	public static float length(Tuple3f a) {
		if (a == null)
			return -1;
		return (float) Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z);
	}

	public static float distance(Tuple3f a, Tuple3f b) {
		return length(sub(a, b));
	}

	/**
	 * A zero-length vector is left unchanged instead of dividing by zero.
	 */
	public static void normalize(Tuple3f v) {
		if (v == null)
			return;
		double length = length(v);
		if (length != 0) {
			v.x /= length;
			v.y /= length;
			v.z /= length;
		}
	}

	/**
	 * Multiplies the tuple as a column vector by the matrix; the copy into p is needed because x
	 * and y are overwritten before z is computed.
	 */
	public static void transform(Tuple3f tuple3f, Matrix3f matrix) {
		if (tuple3f == null || matrix == null)
			return;
		Point3f p = new Point3f(tuple3f);
		tuple3f.x = p.x * matrix.m00 + p.y * matrix.m01 + p.z * matrix.m02;
		tuple3f.y = p.x * matrix.m10 + p.y * matrix.m11 + p.z * matrix.m12;
		tuple3f.z = p.x * matrix.m20 + p.y * matrix.m21 + p.z * matrix.m22;
	}

	/**
	 * Treats the tuple as a point with w = 1, so the translation column m03, m13, m23 is added;
	 * the bottom row is ignored and there is no perspective divide.
	 */
	public static void transform(Tuple3f tuple3f, Matrix4f matrix) {
		if (tuple3f == null || matrix == null)
			return;
		Point3f p = new Point3f(tuple3f);
		tuple3f.x = p.x * matrix.m00 + p.y * matrix.m01 + p.z * matrix.m02 + matrix.m03;
		tuple3f.y = p.x * matrix.m10 + p.y * matrix.m11 + p.z * matrix.m12 + matrix.m13;
		tuple3f.z = p.x * matrix.m20 + p.y * matrix.m21 + p.z * matrix.m22 + matrix.m23;
	}

	/**
	 * Returns {min, max}; an empty or null array yields two origin points rather than infinite
	 * bounds.
	 */
	public static Point3f[] getBoundingBox(Tuple3f[] points) {
		if (points == null || points.length < 1)
			return new Point3f[] { new Point3f(0, 0, 0), new Point3f(0, 0, 0) };
		float minx = Float.POSITIVE_INFINITY, miny = Float.POSITIVE_INFINITY, minz = Float.POSITIVE_INFINITY;
		float maxx = Float.NEGATIVE_INFINITY, maxy = Float.NEGATIVE_INFINITY, maxz = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < points.length; i++) {
			if (points[i].x < minx)
				minx = points[i].x;
			if (points[i].y < miny)
				miny = points[i].y;
			if (points[i].z < minz)
				minz = points[i].z;
			if (points[i].x > maxx)
				maxx = points[i].x;
			if (points[i].y > maxy)
				maxy = points[i].y;
			if (points[i].z > maxz)
				maxz = points[i].z;
		}
		Point3f min = new Point3f(minx, miny, minz);
		Point3f max = new Point3f(maxx, maxy, maxz);
		return new Point3f[] { min, max };
	}

	public static Point3f[] getBoundingBox(List<? extends Tuple3f> points) {
		if (points == null || points.size() < 1)
			return new Point3f[] { new Point3f(0, 0, 0), new Point3f(0, 0, 0) };
		float minx = Float.POSITIVE_INFINITY, miny = Float.POSITIVE_INFINITY, minz = Float.POSITIVE_INFINITY;
		float maxx = Float.NEGATIVE_INFINITY, maxy = Float.NEGATIVE_INFINITY, maxz = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).x < minx)
				minx = points.get(i).x;
			if (points.get(i).y < miny)
				miny = points.get(i).y;
			if (points.get(i).z < minz)
				minz = points.get(i).z;
			if (points.get(i).x > maxx)
				maxx = points.get(i).x;
			if (points.get(i).y > maxy)
				maxy = points.get(i).y;
			if (points.get(i).z > maxz)
				maxz = points.get(i).z;
		}
		Point3f min = new Point3f(minx, miny, minz);
		Point3f max = new Point3f(maxx, maxy, maxz);
		return new Point3f[] { min, max };
	}

	/**
	 * Midpoint of {min, max}; for min (0,0,0) and max (2,4,6) it gives (1,2,3). Any array not of
	 * length two gives null.
	 */
	public static Point3f getBBCenter(Tuple3f[] bb) {
		if (bb != null && bb.length == 2)
			return new Point3f(bb[0].x + (bb[1].x - bb[0].x) / 2, bb[0].y + (bb[1].y - bb[0].y) / 2, bb[0].z + (bb[1].z - bb[0].z) / 2);
		else
			return null;
	}

	/**
	 * Grows the box in place to include p; bbmin and bbmax must already hold a valid box or a
	 * first point.
	 */
	public static void updateBoundingBox(Tuple3f bbmin, Tuple3f bbmax, Tuple3f p) {
		if (bbmin == null || bbmax == null || p == null)
			return;
		if (p.x < bbmin.x)
			bbmin.x = p.x;
		if (p.y < bbmin.y)
			bbmin.y = p.y;
		if (p.z < bbmin.z)
			bbmin.z = p.z;
		if (p.x > bbmax.x)
			bbmax.x = p.x;
		if (p.y > bbmax.y)
			bbmax.y = p.y;
		if (p.z > bbmax.z)
			bbmax.z = p.z;
	}

	/**
	 * Finds the normal from the first non-degenerate pair of edges out of points[0]. If points[1]
	 * coincides with points[0], a later distinct point becomes the first edge; that search stops
	 * before the last index so at least one point remains for the second edge. Edges collinear
	 * with the first (dot of unit edges near 1 or -1) or starting at a duplicate of points[0] are
	 * skipped. Example: (0,0,0),(1,0,0),(2,0,0),(0,1,0) skips index 2 and returns (0,0,1).
	 */
	public static Vector3f getNormal(Tuple3f[] points) {
		if (points == null || points.length < 3)
			return null;
		Vector3f normal = new Vector3f();
		final float epsilon = 0.000001f;
		Vector3f edge1 = sub(points[1], points[0]);
		int edge2index = 1;
		if (points.length > 3 && points[0].epsilonEquals(points[1], epsilon)) {
			for (int i = 1; i < points.length - 1; i++) {
				if (!points[0].epsilonEquals(points[i], epsilon)) {
					edge1 = sub(points[i], points[0]);
					edge2index = i;
					break;
				}
			}
		}
		normalize(edge1);
		for (int i = edge2index + 1; i < points.length; i++) {
			Vector3f edge2 = sub(points[i], points[0]);
			normalize(edge2);
			float dot = dot(edge1, edge2);
			if (MathUtils.isEqual(dot, 1f, epsilon) || MathUtils.isEqual(dot, -1f, epsilon) || points[i].epsilonEquals(points[0], epsilon)) {
				continue;
			}
			normal = cross(edge1, edge2);
			normalize(normal);
			break;
		}
		// When no valid pair exists the zero vector is returned after the warning, not null.
		if (length(normal) == 0)
			System.err.println("WARNING: Couldn't compute normal for vertices : " + Arrays.toString(points));
		return normal;
	}

	/**
	 * Same algorithm as the array version, for list input.
	 */
	public static Vector3f getNormal(List<? extends Tuple3f> points) {
		if (points == null || points.size() < 3)
			return null;
		Vector3f normal = new Vector3f();
		final float epsilon = 0.000001f;
		Vector3f edge1 = sub(points.get(1), points.get(0));
		int edge2index = 1;
		if (points.size() > 3 && points.get(0).epsilonEquals(points.get(1), epsilon)) {
			for (int i = 1; i < points.size() - 1; i++) {
				if (!points.get(0).epsilonEquals(points.get(i), epsilon)) {
					edge1 = sub(points.get(i), points.get(0));
					edge2index = i;
					break;
				}
			}
		}
		normalize(edge1);
		for (int i = edge2index + 1; i < points.size(); i++) {
			Vector3f edge2 = sub(points.get(i), points.get(0));
			normalize(edge2);
			float dot = dot(edge1, edge2);
			if (MathUtils.isEqual(dot, 1f, epsilon) || MathUtils.isEqual(dot, -1f, epsilon) || points.get(i).epsilonEquals(points.get(0), epsilon)) {
				continue;
			}
			normal = cross(edge1, edge2);
			normalize(normal);
			break;
		}
		if (length(normal) == 0)
			System.err.println("WARNING: Couldn't compute normal for vertices : " + points);
		return normal;
	}

	/**
	 * Returns (a, b, c, d) for a·x + b·y + c·z + d = 0, with d = -normal·points[0]; a normal of
	 * (0,0,1) through z = 5 gives d = -5.
	 */
	public static Point4f getPlane(Tuple3f[] points) {
		if (points == null || points.length < 3)
			return null;
		Vector3f normal = getNormal(points);
		float d = -(normal.x * points[0].x + normal.y * points[0].y + normal.z * points[0].z);
		return new Point4f(normal.x, normal.y, normal.z, d);
	}

	/**
	 * lN must be unit length: the dot product is then the signed distance along the line from lP,
	 * and the result is lP plus lN scaled by it.
	 */
	public static Point3f projectPointToLine(Tuple3f p, Tuple3f lN, Tuple3f lP){
		if(p == null || lN == null || lP == null)
			return null;
		float d = dot(sub(p, lP), lN);
		Vector3f dist = new Vector3f(lN);
		dist.x *= d;
		dist.y *= d;
		dist.z *= d;
		return new Point3f(lP.x + dist.x, lP.y + dist.y, lP.z + dist.z);
	}
	
	/**
	 * Perpendicular distance as |p - lP| times the sine of the angle to the line direction; when p
	 * equals lP the zero vector gives an angle of π/2 and a length of 0, so the result is 0.
	 */
	public static float pointToLineDistanceOnPlane(Tuple3f p, Tuple3f lN, Tuple3f lP){
		if(p == null || lN == null || lP == null)
			return Float.NaN;
		Vector3f pLP = sub(p, lP);
		float distance = length(pLP);
		return distance * (float) Math.sin(angle(pLP, lN));
	}
	
	/**
	 * Drops the coordinate along the normal's dominant axis, so the triangle lands on the
	 * axis-aligned plane where its projection keeps the most area.
	 */
	public static void projectTriangleToAxisAlignedPlane(Tuple3f[] triangle){
		if(triangle == null || triangle.length != 3)
			return;
		int axis = getDominantAxis(getNormal(triangle));
		flattenTriangleOnAxis(triangle, axis);
	}
	
	/**
	 * Returns 0, 1 or 2 for x, y or z; ties go to the earlier axis because the comparisons are
	 * strict, so (1,1,0) gives 0.
	 */
	public static int getDominantAxis(Tuple3f v){
		int axis = 0;
		float length = Math.abs(v.x);
		if(Math.abs(v.y) > length){
			axis = 1;
			length = Math.abs(v.y);
		}
		if(Math.abs(v.z) > length){
			axis = 2;
		}
		return axis;
	}
	
	/**
	 * Sets the chosen coordinate to zero in every tuple, in place.
	 */
	public static void flattenTriangleOnAxis(Tuple3f[] tuples, int axis){
		if(tuples == null || tuples.length != 3 || axis < 0 || axis > 2)
			return;
		float[] coords = new float[3];
		for(Tuple3f t : tuples){
			t.get(coords);
			coords[axis] = 0;
			t.set(coords[0], coords[1], coords[2]);
		}
	}
	
	public static Point3f getTriangleCenter(Tuple3f[] triangle){
		if(triangle == null || triangle.length != 3)
			return null;
		return new Point3f((triangle[0].x + triangle[1].x + triangle[2].x) / 3, (triangle[0].y + triangle[1].y + triangle[2].y) / 3, (triangle[0].z + triangle[1].z + triangle[2].z) / 3);
	}
	
	/**
	 * Plain average of the vertices, which equals the area centroid only for special shapes such
	 * as regular polygons.
	 */
	public static Point3f getConvexPolygonCenter(Tuple3f[] polygon){
		if(polygon == null || polygon.length < 3)
			return null;
		Point3f center = new Point3f();
		for(Tuple3f p : polygon){
			center.x += p.x;
			center.y += p.y;
			center.z += p.z;
		}
		center.x /= polygon.length;
		center.y /= polygon.length;
		center.z /= polygon.length;
		return center;
	}
	
	/**
	 * polygon[0] stays first and is the angle reference; every other vertex is ordered by its
	 * angle around the vertex average, measured from polygon[0]'s direction.
	 */
	public static void sortCounterClockwise(Tuple3f[] polygon, Vector3f refNormal){
		if(polygon == null || polygon.length == 0 || refNormal == null)
			return;
		Point3f center = getConvexPolygonCenter(polygon);
		Vector3f relative = sub(polygon[0], center);
		normalize(relative);
		
		// Each pass over j swaps any vertex with a smaller angle into slot i, so after step i the
		// smallest remaining angle sits at i.
		for(int i = 1; i < polygon.length; i++){
			for(int j = i+1; j < polygon.length; j++){
				Vector3f v1 = sub(polygon[i], center);
				normalize(v1);
				float angle1 = signedAngle(relative, v1);
				// Maps negative signed angles into [0, 2π), so -π/2 becomes 3π/2 and sorts after
				// every positive angle.
				if(angle1 < 0)
					angle1 = (float) Math.PI + ((float) Math.PI + angle1);

				Vector3f v2 = sub(polygon[j], center);
				normalize(v2);
				float angle2 = signedAngle(relative, v2);
				if(angle2 < 0)
					angle2 = (float) Math.PI + ((float) Math.PI + angle2);

				if(angle2 < angle1){
					Tuple3f tmp = polygon[i];
					polygon[i] = polygon[j];
					polygon[j] = tmp;
				}
			}
		}
		
		// The winding produced by signedAngle depends on the dominant axis, so the whole array is
		// reversed when its normal does not match refNormal; the Arrays.asList view writes through
		// to the array.
		if(polygon.length > 2 && !MathUtils.isEqual(dot(refNormal, getNormal(polygon)), 1f, 0.0001f))
			Collections.reverse(Arrays.asList(polygon));
	}
	
	/**
	 * Builds a quaternion from bank (x), heading (y) and attitude (z) rotations and returns
	 * {axisX, axisY, axisZ, angle}; all-zero input returns angle 0 about the y axis.
	 */
	public static double[] toAxisAngle(double xRot, double yRot, double zRot){
		if(xRot == 0 && yRot == 0 && zRot == 0)
			return new double[]{0, 1, 0, 0};
		double C2 = Math.cos(yRot / 2.0f); // heading
		double S2 = Math.sin(yRot / 2.0f);
		double C1 = Math.cos(zRot / 2.0f); // attitude
		double S1 = Math.sin(zRot / 2.0f);
		double C3 = Math.cos(xRot / 2.0f); // bank
		double S3 = Math.sin(xRot / 2.0f);
		
		//compute quaternion
		double qx, qy, qz, qw;
		qw = C1 * C2 * C3 - S1 * S2 * S3;
		qx = C1 * C2 * S3 + S1 * S2 * C3;
		qy = S2 * C1 * C3 + C2 * S1 * S3;
		qz = C2 * S1 * C3 - S2 * C1 * S3;
		
		//convert to axis angle
		double angle = 2 * Math.acos(qw);
		double x = qx;
		double y = qy;
		double z = qz;

		double len = x * x + y * y + z * z;
		// Below a squared length of 0.001 the axis is too short to normalize reliably, so a unit
		// axis along its largest component is used, carrying that component's sign.
		if (len > 0.001) {
		   len = Math.sqrt(len);
		   x = x / len;
		   y = y / len;
		   z = z / len;
		} else {
		   // axis is an arbitrary unit vector (singularity)
		   double max = Math.abs(x);
		   double dominantAxis = x;
		   int dominant = 0;
		   if (Math.abs(y) > max) {
		      max = Math.abs(y);
		      dominantAxis = y;
		      dominant = 1;
		   }
		   if (Math.abs(z) > max) {
		      max = Math.abs(z);
		      dominantAxis = z;
		      dominant = 2;
		   }
		   double[] a = {0, 0, 0};
		   a[dominant] = max / dominantAxis;
		   x = a[0];
		   y = a[1];
		   z = a[2];
		}
		
		return new double[]{x, y, z, angle};	
	}
	
	/**
	 * Inverse of toAxisAngle: the axis is normalized first and the result is {bank, heading,
	 * attitude}, the same order as toAxisAngle's parameters; a zero axis gives all zeros.
	 */
	public static double[] toEuler(double x, double y, double z, double a){
		double s = Math.sin(a);
		double c = 1 - Math.cos(a);
		double len = Math.sqrt(x * x + y * y + z * z);
		if(len == 0)
			return new double[]{0, 0, 0};
		x = x / len;
		y = y / len;
		z = z / len;
		double heading, attitude, bank;
		// x·y·(1 - cos a) + z·sin a is the sine of the attitude; beyond ±0.998 heading and bank
		// are no longer separable, so bank is set to 0 and heading absorbs the rotation.
		if(x * y * c + z * s > 0.998){//singularity north pole
			heading = 2 * Math.atan2(x * Math.sin(a / 2), Math.cos(a / 2));
			attitude = Math.PI / 2;
			bank = 0;
		} else if (x * y * c + z * s < -0.998){//singularity south pole
			heading = - 2 * Math.atan2(x * Math.sin(a / 2), Math.cos(a / 2));
			attitude = - Math.PI / 2;
			bank = 0;
		}else{
			heading = Math.atan2(y * s - x * z * c, 1 - (y * y + z*z)*c);
			attitude = Math.asin(x * y * c + z * s);
			bank = Math.atan2(x * s - y * z * c, 1 - (x * x + z * z)*c);
		}
		return new double[]{bank, heading, attitude};
	}
	
	/**
	 * Expects points to be the convex hull vertices in order on the plane with the given normal;
	 * consecutive points, wrapping from the last to the first, form the candidate edges. Returns
	 * four corners of the smallest-area candidate rectangle.
	 */
	public static Point3f[] computeMinimumBoundingRectangle(List<Point3f> points, Vector3f normal){
		Vector3f xAxis = new Vector3f();//this will be an edge of the convex hull
		Vector3f yAxis = new Vector3f();
		Point3f origin = new Point3f();
		Point3f convHullPt1 = new Point3f();
		Point3f convHullPt2 = new Point3f();
		float minRecArea = Float.MAX_VALUE;
		Point3f[] minRec = new Point3f[]{new Point3f(), new Point3f(), new Point3f(), new Point3f()};
		Point3f[] extremePoints = new Point3f[]{new Point3f(), new Point3f()};
		Vector3f b;
		
		//rotating calipers
		//use each edge as a base, then find the maximum extent along the x and y axes.
		for(int i = 0; i < points.size(); i++){
			int j = i+1;
			if(j >= points.size())
				j = 0;
			origin.set(points.get(i));
			convHullPt1.set(points.get(j));
			xAxis.sub(convHullPt1, origin); //edge vector of convex hull
			xAxis.normalize();
			// normal × edge gives an in-plane direction perpendicular to the edge, which serves as
			// the rectangle's second side.
			yAxis.cross(normal, xAxis);//define yAxis as normal x xAxis. Orthogonal to edge, parallel to convex hull plane
			yAxis.normalize();
			
			float yMax = Float.MIN_VALUE, newValue;
			float xMax = Float.MIN_VALUE;//the extent along xAxis
			
			// Every ordered pair of distinct points is projected onto both axis lines through
			// origin; the widest spread along xAxis sets the rectangle's length and its two
			// projected endpoints, and the widest spread along yAxis sets its width.
			for(int x = 0; x < points.size(); x++){
				for(int y = 0; y < points.size(); y++){
					if(y == x)
						continue;
					convHullPt1.set(points.get(x));
					convHullPt2.set(points.get(y));
					newValue = distance(projectPointToLine(convHullPt1, xAxis, origin), projectPointToLine(convHullPt2, xAxis, origin));
					if(newValue > xMax){
						xMax = newValue;
						extremePoints[0].set(projectPointToLine(convHullPt1, xAxis, origin));
						extremePoints[1].set(projectPointToLine(convHullPt2, xAxis, origin));
					}
					
					newValue = distance(projectPointToLine(convHullPt1, yAxis, origin), projectPointToLine(convHullPt2, yAxis, origin));
					if(newValue > yMax){
						yMax = newValue;
					}
				}
			}
			
			// The candidate with the smallest area wins; its two far corners are the x-extreme
			// points shifted by yMax along yAxis.
			newValue = xMax * yMax;
			if(newValue < minRecArea){
				minRecArea = newValue;
				minRec[0].set(extremePoints[0]);
				minRec[1].set(extremePoints[1]);
				b = new Vector3f(yAxis);
				b.scale(yMax);
				minRec[2].add(extremePoints[1], b);
				minRec[3].add(extremePoints[0], b);
			}
			
		}
		// Reverses the corners when their winding normal disagrees with the given normal, so the
		// order matches that normal.
		if(!MathUtils.isEqual(dot(getNormal(minRec), normal), 1f, 0.0001f))
			Collections.reverse(Arrays.asList(minRec));
		
		return minRec;
	}
	
	/**
	 * Prints the normal computed for a fixed three-point sample.
	 */
	public static void main(String[] args){
		Point3f[] points = new Point3f[]{new Point3f(0.043039203f, -0.4092487f,   -0.002267599f),
				new Point3f(0.043039203f, -0.03337165f, -0.002267599f),
				new Point3f(0.043474913f, 0.16648535f,  0.005281687f)};
		Vector3f normal = getNormal(points);
		System.out.println("normal: " + normal);
	}
	
}
