package no.zenriro.hvrc.utils.j3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.pickfast.PickIntersection;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector3d;

/**
 * Static helpers for Java 3D picking. They turn PickInfo results into per-intersection wrappers,
 * order the wrappers by distance and skip hits on culled faces.
 */
public class PickUtil {


	/**
	 * Gets the normal of the primitive intersected, in virtual world coordinates.
	 * 
	 * Requires a GeometryArray. For triangle strips the normal is flipped for every other triangle.
	 * 
	 * @param pickResult
	 * @return the normal, or null if it can't be computed
	 */
	public static Vector3d getNormalVW(PickIntersection pickResult) {
		if (pickResult == null) {
			return null;
		}
		if (pickResult.getIntersectionInfo().getGeometry() == null) {
			return null;
		}
		if (!(pickResult.getIntersectionInfo().getGeometry() instanceof GeometryArray)) {
			return null;
		}

		GeometryArray ga = (GeometryArray) pickResult.getIntersectionInfo().getGeometry();
		if (ga == null) {
			return null;
		}
		final Point3d coords[] = pickResult.getPrimitiveCoordinatesVW();
		if (coords == null || coords.length < 3) {
			return null;
		}
		Vector3d p0 = new Vector3d(coords[0]);
		Vector3d p1 = new Vector3d(coords[1]);
		p0.sub(coords[0], coords[1]);
		p1.sub(coords[2], coords[1]);
		Vector3d normal = new Vector3d();
		// normal = (c2 - c1) x (c0 - c1). For example, coords (1,0,0), (0,0,0), (0,1,0) give p0 =
		// (1,0,0), p1 = (0,1,0) and a normal of (0,0,-1).
		normal.cross(p1, p0);
		normal.normalize();

		if (ga instanceof TriangleStripArray) {
			// every other triangle in a strip has reversed winding, so its
			// normal has to be flipped
			int[] vertexIndices = pickResult.getPrimitiveVertexIndices();
			TriangleStripArray tsa = (TriangleStripArray) ga;
			int[] stripCounts = new int[tsa.getNumStrips()];
			tsa.getStripVertexCounts(stripCounts);
			int start = 0;
			int stripIndex = 0;
			// This walks the strip counts until the strip that holds the first vertex of the hit
			// triangle is found, so start ends at that strip's first vertex. With counts {4,5},
			// index 6 gives start 4 and offset 2, which is even and not flipped. Index 5 gives
			// offset 1, which is flipped.
			int primitiveNumber = vertexIndices[0];
			while (stripIndex < stripCounts.length) {
				if (start + stripCounts[stripIndex] > primitiveNumber) {
					break;
				}
				start += stripCounts[stripIndex];
				++stripIndex;
			}
			if ((primitiveNumber - start) % 2 != 0) {
				normal.negate();
			}
		} else if (ga instanceof IndexedTriangleStripArray) {
		    IndexedTriangleStripArray itsa=(IndexedTriangleStripArray) ga;
			int[] vertexIndices = pickResult.getPrimitiveVertexIndices();
			final int[] stripCounts = new int[itsa.getNumStrips()];
			itsa.getStripIndexCounts(stripCounts);
			int start = 0;
			int stripIndex = 0;
			// This is the same walk as above, but over the index counts of the indexed strips.
			int primitiveNumber = vertexIndices[0];
			while (stripIndex < stripCounts.length) {
				if (start + stripCounts[stripIndex] > primitiveNumber) {
					break;
				}
				start += stripCounts[stripIndex];
				++stripIndex;
			}
			if ((primitiveNumber - start) % 2 != 0) {
				normal.negate();
			}
		}



		return normal;
	}


	/**
	 * 
	 * Get closest PickInfo which is not a backface. Which is not at the back of a Shape3D if its polygon attribute
	 * culling is set to back face.
	 * 
	 * Doesn't help if the object is a closed shape.
	 * 
	 * Bug: If a part of an object (another branchgroup) is behind us but is in front of the intersection point
	 * of the object we intersected with, then it will also be considered in front even though it is behind us.
	 * 
	 * @param results
	 * @param view
	 * @return the closest wrapper facing the view, or null if there is none
	 */
	public static PickInfoPickIntersectionWrapper getClosestPickResultNotBackface(PickInfo[] results, View view) {
		if (results == null || results.length < 1 || view == null) {
			return null;
		}
		// The view platform's world position is the eye point for both the distance order and the
		// facing test.
		final Vec3 pickReference = SGUtils.getWorldTransform(view.getViewPlatform()).getTranslation();
		List<PickInfoPickIntersectionWrapper> list = PickUtil.toPickInfoPickIntersectionWrappers(results);
		// The sort has to come first so that the first facing hit in the loop is also the closest
		// one.
		PickUtil.sort(list, pickReference);
		for (PickInfoPickIntersectionWrapper wrapper : list) {
			if (PickUtil.isFacingTarget(wrapper, pickReference)) {
				return wrapper;
			}
		}
		return null;

	}

	/**
	 * is the point of intersection on this facing us explicitly checking the cullface. if cull face none then its
	 * facing us.
	 * 
	 * Its only for one point on the shape. It is possible for some of the shape to be pointing towards us but not
	 * this point if the shape is concave.
	 * 
	 * @param pick
	 * @param pickReference
	 * @return true if we can see this intersection point on the shape, false if we are looking at the culled side
	 *         of that part of the Shape3D
	 */
	public static boolean isFacingTarget(PickInfoPickIntersectionWrapper pick, Vec3 pickReference) {
		PickInfo res = pick.getPickInfo();
		// A hit with no local-to-world transform can't be placed in world space, so it counts as
		// not facing.
		if (res.getLocalToVWorld() == null) {
			return false;
		}

		final PickIntersection p = pick.getPickIntersection();
		int cullface = getCullFace(res.getNode());
		if (cullface == PolygonAttributes.CULL_NONE) {
			return true;
		}
		final Vector3d pointNormal = getNormalVW(p);
		final Point3d pointCoordinate = p.getPointCoordinatesVW();

		// If the normal or the point can't be computed, the hit is accepted as facing.
		if (pointCoordinate == null || pointNormal == null) {
			return true;
		}
		// direction from the pick reference to the pick point, compared with
		// the normal or the reversed normal depending on the cull face.
		// cull back = visible only from the front of the face
		// cull front = visible only from the back of the face
		Vec3 target = new Vec3(pointCoordinate).sub_(pickReference).normalize_();

		if (cullface == PolygonAttributes.CULL_FRONT) {
			pointNormal.negate();
		}
		float dot = new Vec3(pointNormal).dot(target);
		// A dot product of zero or less means the visible side points toward the eye, or is seen
		// edge-on. Eye (0,0,0), point (0,0,-5) and normal (0,0,1) give -1, so the hit is visible.
		if (dot <= 0) {
			// can see it.
			return true;
		}
		// turned away.
		return false;

	}

	private static int getCullFace(Node geomNode) {
		if (geomNode instanceof Shape3D) {
			Shape3D shape = (Shape3D) geomNode;
			if (shape.getAppearance() != null && shape.getAppearance().getPolygonAttributes() != null) {
				return shape.getAppearance().getPolygonAttributes().getCullFace();
			}
		}
		// Shapes with no appearance or polygon attributes, and nodes that are not Shape3D, are
		// treated as the Java 3D default, CULL_BACK.
		return PolygonAttributes.CULL_BACK;
	}

	/**
	 * Convert the PickInfo[] to a list of PickInfoPickIntersectionWrapper. PickInfoPickIntersectionWrapper holds a
	 * PickInfo and a PickIntersection of this PickInfo; each intersection in a PickInfo gets its own wrapper.
	 * PickInfos without a local to virtual world transform are skipped.
	 * 
	 * @param pickInfos
	 * @return the wrappers, empty if pickInfos is null
	 */
	public static List<PickInfoPickIntersectionWrapper> toPickInfoPickIntersectionWrappers(PickInfo[] pickInfos) {
		List<PickInfoPickIntersectionWrapper> result = new ArrayList<PickInfoPickIntersectionWrapper>();
		if (pickInfos == null) {
			return result;
		}
		for (PickInfo pickInfo : pickInfos) {
			final Transform3D t3d = pickInfo.getLocalToVWorld();
			for (PickInfo.IntersectionInfo info : pickInfo.getIntersectionInfos()) {
				if (t3d != null) {
					PickIntersection p = new PickIntersection(t3d, info);
					result.add(new PickInfoPickIntersectionWrapper(pickInfo, p));
				}
			}
		}
		return result;
	}

	/**
	 * sort the list so the first element is the closest.
	 * 
	 * @param list
	 * @param from
	 */
	public static void sort(List<PickInfoPickIntersectionWrapper> list, final Tuple3f from) {
		Collections.sort(list, new Comparator<PickInfoPickIntersectionWrapper>() {

			public int compare(PickInfoPickIntersectionWrapper p1, PickInfoPickIntersectionWrapper p2) {
				// f > 0 means p1 is closer, so p1 sorts first. Distances 2 and 5 give f = 3 and a
				// result of -1, which puts the closest hit first.
				float f = PickUtil.distance(p2, from) - PickUtil.distance(p1, from);
				if (f < 0) {
					return 1;
				} else if (f == 0) {
					return 0;
				} else {
					return -1;
				}
			}
		});
	}

	/**
	 * distance from the given point to the intersection point of the wrapper, in virtual world coordinates.
	 * 
	 * @param pickInfo
	 * @param from
	 * @return the distance
	 */
	public static float distance(PickInfoPickIntersectionWrapper pickInfo, Tuple3f from) {
		return Vec3.distance(from, pickInfo.getPickIntersection().getPointCoordinatesVW());
	}

	
	
	/**
	 * @return the first intersection of this pickinfo in virtual world coordinates, returns null if there is none.
	 * 
	 * Recommend to use rather getClosestPickResultNotBackface.
	 */
	public static Point3f getIntersectionWorld(PickInfo res) {
		Point3f pickpoint = null;
		// The transform must be present whenever there is at least one intersection, because it is
		// used unchecked.
		Transform3D localToVWorld = res.getLocalToVWorld();
		if (res.getIntersectionInfos() != null&& res.getIntersectionInfos().length>0) {
			PickInfo.IntersectionInfo intersectionInfo = res.getIntersectionInfos()[0];
			// The intersection point is in local coordinates. It is copied into a new point before
			// being moved into world coordinates.
			pickpoint = new Point3f(intersectionInfo.getIntersectionPoint());
			localToVWorld.transform(pickpoint);
		}
		return pickpoint;		
	}
	
	
	/**
	 * @return the texture coordinates for the pickinfo. searches each intersection to find a result.
	 */
	public static Vector2d getTexCoord(PickInfo res){
	    // This returns the result of the first intersection that yields texture coordinates, in
	    // array order.
	    for (PickInfo.IntersectionInfo info: res.getIntersectionInfos()) {
	       Vector2d result= getTexCoord(info);
	       if (result!=null){
	           return result;
	       }
	       
        }
	    return null;
	}

	/**
	 * @return the interpolated texture coordinates for the intersection info, or null if the geometry is not a
	 *         triangle with 2D texture coordinates.
	 */
	public static Vector2d getTexCoord(PickInfo.IntersectionInfo info) {

            //Getting the geometry
            Geometry geometry = info.getGeometry();
            //Type check
            if (!(geometry instanceof GeometryArray))
            {
                return null;
            }

            //Getting the vertex indices
            int[] indicesVI = info.getVertexIndices();

            int vertexFormat = ((GeometryArray)geometry).getVertexFormat();
            boolean hasTexture = (vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0;
            // Only triangles (exactly three vertex indices) with 2D texture coordinates are
            // handled. Any other primitive gives null.
            if (indicesVI.length != 3|| !hasTexture)
            {
                return null;
            }

            // These are fresh copies because calculateInterpolators overwrites the points it is
            // given.
            Point3d v0 = new Point3d(), v1 = new Point3d(), v2 = new Point3d();
            ((GeometryArray)geometry).getCoordinate(indicesVI[0], v0);
            ((GeometryArray)geometry).getCoordinate(indicesVI[1], v1);
            ((GeometryArray)geometry).getCoordinate(indicesVI[2], v2);
            Vector2d uv = calculateInterpolators(v0, v1, v2, new Point3d(info.getIntersectionPoint()));
            if (uv == null)
                return null;


                // Texture coordinates are read from set 0 only.
                TexCoord2f tc0 = new TexCoord2f(), tc1 = new TexCoord2f(), tc2 = new TexCoord2f();
                ((GeometryArray)geometry).getTextureCoordinate(0, indicesVI[0], tc0);
                ((GeometryArray)geometry).getTextureCoordinate(0, indicesVI[1], tc1);
                ((GeometryArray)geometry).getTextureCoordinate(0, indicesVI[2], tc2);

                Vector2d res = new Vector2d();
                // res = tc0 + u*(tc1 - tc0) + v*(tc2 - tc0). With tc0 (0,0), tc1 (1,0), tc2 (0,1),
                // u 0.25 and v 0.5, res is (0.25,0.5).
                res.x = tc0.x + uv.x * (tc1.x - tc0.x) +
                      uv.y * (tc2.x - tc0.x);
                res.y = tc0.y + uv.x * (tc1.y - tc0.y) +
                      uv.y * (tc2.y - tc0.y);

            return res;
	}

	/**
	 * Interpolation weights of point p along the edges v0-v1 and v0-v2 of a triangle, computed after projecting
	 * onto the axis plane best aligned with the triangle. The given points are modified.
	 * 
	 * @return the weights, or null if the projected triangle is degenerate
	 */
	protected static Vector2d calculateInterpolators(Point3d v0, Point3d v1, Point3d v2, Point3d p) {
		Vector3d edge1 = new Vector3d();
		edge1.sub(v1, v0);
		Vector3d edge2 = new Vector3d();
		edge2.sub(v2, v0);
		Vector3d toPoint = new Vector3d();
		toPoint.sub(v0, p);
		Vector3d faceNormal = new Vector3d();
		faceNormal.cross(edge1, edge2);
		// drop the coordinate along the dominant axis of the face normal
		if (Math.abs(faceNormal.x) > Math.abs(faceNormal.y) && Math.abs(faceNormal.x) > Math.abs(faceNormal.z)) {
			v0.x = v0.z;
			v1.x = v1.z;
			v2.x = v2.z;
			p.x = p.z;
		} else if (Math.abs(faceNormal.y) > Math.abs(faceNormal.z)) {
			v0.y = v0.z;
			v1.y = v1.z;
			v2.y = v2.z;
			p.y = p.z;
		}
		// z is zeroed so that the differences below are purely 2D.
		p.z = 0.0;
		v2.z = 0.0;
		v1.z = 0.0;
		v0.z = 0.0;
		edge1.sub(v1, v0);
		edge2.sub(v2, v0);
		toPoint.sub(v0, p);
		edge2.dot(edge1);
		// det is the 2D cross product of the edges. It is zero when the projected edges are
		// parallel.
		double det = edge2.y * edge1.x - edge2.x * edge1.y;
		if (det == 0.0) {
			return null;
		}
		// Cramer's rule solves p = v0 + u*edge1 + v*edge2. For v0 (0,0), v1 (2,0), v2 (0,2) and p
		// (1,0.5), det = 4, u = 0.5 and v = 0.25.
		double u = (edge2.x * toPoint.y - edge2.y * toPoint.x) / det;
		double v = (edge1.x * toPoint.y - edge1.y * toPoint.x) / -det;
		return new Vector2d(u, v);
	}

}
