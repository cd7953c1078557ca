/*
 * Tests BBox construction, combining and transforming, closest points between segments and from a
 * point to a triangle, and the convex overlap test. It also covers plane frames, convex volume
 * classification, interleaved vertex offsets and the cylinder distance. Expected values are
 * hand-derived numbers, compared per component with a 1e-4 tolerance by a shared helper.
 */
package no.zenriro.hvrc.utils.j3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.viewer.calc.ClosestDistance;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.utils.intersection.Intersection;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vreng.cutaway.VertexFormat;
import no.zenriro.hvrc.vreng.distance.DistanceCylinder;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;

/** BBox rules, closest points of segments and the convex overlap test built on them. */
class GeometryRulesTest {

	/**
	 * Compares one tuple component at a time with a 1e-4 tolerance. The message names the whole
	 * tuple so a failure shows all three values.
	 */
	private static void assertTuple(float x, float y, float z, Tuple3f t) {
		assertEquals(x, t.x, 1e-4f, "x of " + t);
		assertEquals(y, t.y, 1e-4f, "y of " + t);
		assertEquals(z, t.z, 1e-4f, "z of " + t);
	}

	@Test
	void boxFromCoordinates() {
		// The array holds xyz triples (1,0,-1), (3,4,1) and (2,2,0). Lower is the per-axis minimum
		// and upper the maximum, giving size (2,4,2) and centre (2,2,0). The lower and upper
		// centres keep the centre's x and z with the lower or upper y.
		BBox b = new BBox(new float[] { 1, 0, -1, 3, 4, 1, 2, 2, 0 });
		assertTuple(1, 0, -1, b.getLower());
		assertTuple(3, 4, 1, b.getUpper());
		assertTuple(2, 4, 2, b.getSize());
		assertTuple(2, 2, 0, b.getCenter());
		assertTuple(2, 0, 0, b.getLowerCenter());
		assertTuple(2, 4, 0, b.getUpperCenter());
		// The upper corner counts as inside, while 0.1 beyond it does not.
		assertTrue(b.intersect(new Vec3(3, 4, 1)));
		assertFalse(b.intersect(new Vec3(3.1f, 4, 1)));

		// Before the transform the box spans x 9..11, y -1..1 and z -2..2. A 90° heading maps (x,
		// z) to (z, -x), so x becomes -2..2 and z becomes -11..-9. The box stays axis aligned
		// around the rotated corners.
		BBox moved = BBox.fromCenterAndSize(new Vec3(10, 0, 0), new Vec3(2, 2, 4));
		moved.transform(Mat4.fromEulerDeg(0, 90, 0));
		assertTuple(-2, -1, -11, moved.getLower());
		assertTuple(2, 1, -9, moved.getUpper());
	}

	@Test
	void emptyBoxAddsNothing() {
		BBox empty = new BBox();
		assertTrue(empty.isEmpty());
		assertTrue(new BBox(new float[0]).isEmpty());
		BBox b = new BBox(new Vec3(0, 0, 0), new Vec3(1, 1, 1));
		// Combining with an empty box leaves b at size 1, and combining an empty box with b takes
		// b's extent. Emptiness must not count as a point at the origin.
		b.combine(empty);
		assertTuple(1, 1, 1, b.getSize());
		empty.combine(b);
		assertTuple(1, 1, 1, empty.getSize());
		// The array constructor combines its boxes, so the upper corner comes from the second box.
		assertTuple(2, 3, 4, new BBox(new BBox[] { b, new BBox(new Point3d(1, 1, 1), new Point3d(2, 3, 4)) }).getUpper());
	}

	@Test
	void closestPointsOfSegments() {
		SegmentSegmentDistance d = new SegmentSegmentDistance();
		// The return value is the squared distance: the segments meet closest at (0,0,0) and
		// (0,2,0), 2 apart, so the result is 4. The c1 and c2 fields hold the closest points of
		// the last call.
		assertEquals(4f, d.calculate(new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 2, -1), new Vec3(0, 2, 1)), 1e-5f);
		assertTuple(0, 0, 0, d.c1);
		assertTuple(0, 2, 0, d.c2);
		// Beyond the end of the second segment the closest point is that end.
		assertEquals(6f, d.calculate(new Vec3(0, 0, 0), new Vec3(0, 0, 4), new Vec3(1, 1, 6), new Vec3(1, 1, 8)), 1e-5f);
		assertTuple(0, 0, 4, d.c1);
		assertTuple(1, 1, 6, d.c2);
		// Parallel segments
		assertEquals(1f, d.calculate(new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(1, 1, 0), new Vec3(3, 1, 0)), 1e-5f);
	}

	@Test
	void pointBesideATriangleIsMeasuredToItsCorner() {
		TriangleArray triangle = new TriangleArray(3, GeometryArray.COORDINATES);
		triangle.setCoordinates(0, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		// The point lies beyond the corner (1,0,0), so the squared distance is 1² + 1² = 2, and
		// getP2 is that corner on the shape.
		DistanceResult result = new ClosestDistance().distance(new Shape3D(triangle), new Vec3(2, -1, 0));
		assertEquals(2f, result.getSquaredDistance(), 1e-5f);
		assertTuple(1, 0, 0, result.getP2());
	}

	/**
	 * Bits 0, 1 and 2 of i choose 0 or size along x, y and z, giving the 8 corners; x shifts the
	 * cube along x.
	 */
	private static List<Point3f> cube(float x, float size) {
		List<Point3f> points = new ArrayList<>();
		for (int i = 0; i < 8; i++)
			points.add(new Point3f(x + ((i & 1) * size), (i >> 1 & 1) * size, (i >> 2 & 1) * size));
		return points;
	}

	@Test
	void convexShapesOverlapThroughMinkowskiDifference() {
		// Cubes overlapping by 0.5 give PARTLY and cubes with a gap give NONE. Cubes that share
		// the face x = 1 give NONE here but PARTLY with the adjacency variant.
		assertEquals(IntersectionType.PARTLY, Intersection.convexShapesIntersects(cube(0, 1), cube(0.5f, 1)));
		assertEquals(IntersectionType.NONE, Intersection.convexShapesIntersects(cube(0, 1), cube(2, 1)));
		assertEquals(IntersectionType.NONE, Intersection.convexShapesIntersects(cube(0, 1), cube(1, 1)));
		assertEquals(IntersectionType.PARTLY, Intersection.convexShapesIntersectsOrAreAdjacent(cube(0, 1), cube(1, 1)));
	}

	/** The plane's frame is a rotation, so objects placed with it are not mirrored. */
	@Test
	void planeRotationIsNoReflection() {
		// A determinant of 1 rather than -1 holds for the default plane and for a normal off every
		// axis.
		assertEquals(1f, new Plane().getRotationMatrix().determinant(), 1e-5f);
		assertEquals(1f, new Plane(new Point3f(), new Vector3f(1, 1, 1)).getRotationMatrix().determinant(), 1e-5f);
	}

	@Test
	void meshPartlyInsideAVolumeIsPartly() {
		ConvexVolume volume = new ConvexVolume();
		// A plane through the origin with normal +Y, while the first triangle lies at y = -1 and
		// the second at y = 1. The mesh is on both sides, so the result is PARTLY.
		volume.planes.add(new Plane(new Vec3(0, 0, 0), new Vec3(0, 1, 0)));
		float[] coords = { 0, -1, 0, 1, -1, 0, 0, -1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1 };
		assertEquals(ConvexVolume.IntersectionType.PARTLY, volume.intersects(coords, new int[] { 0, 1, 2, 3, 4, 5 }));
	}

	@Test
	void vertexFormatOffsets() {
		VertexFormat rgba = new VertexFormat(new TriangleArray(3, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_4));
		// 3 coordinate floats, 3 normal floats and 4 colour floats make 10 per vertex.
		assertEquals(10, rgba.getComponentCount());
		// The coordinates sit after the 7 colour and normal floats; with coordinates alone they
		// start at 0.
		assertEquals(7, rgba.getInterleavedOffset(GeometryArray.COORDINATES));
		assertEquals(0, new VertexFormat(new TriangleArray(3, GeometryArray.COORDINATES)).getInterleavedOffset(GeometryArray.COORDINATES));
	}

	@Test
	void cylinderDistanceOutsideARim() {
		// The expected √2 = √(1² + 1²) is positive for a point outside, and is measured to the rim
		// rather than to a flat face.
		assertEquals((float) Math.sqrt(2), DistanceCylinder.signedCylinder(new Vec3(2, 2, 0), 1, 1), 1e-5f);
	}
}
