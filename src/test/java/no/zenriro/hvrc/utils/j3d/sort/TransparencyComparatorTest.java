package no.zenriro.hvrc.utils.j3d.sort;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransparencySortGeom;
import org.junit.jupiter.api.Test;

/** The order the viewers give transparent shapes. */
class TransparencyComparatorTest {

	private static TransparencySortGeom geom(double distanceSquared, boolean skipDepthTest) {
		SortableShape shape = new SortableShape();
		shape.setSkipDepthTest(skipDepthTest);
		return new TransparencySortGeom() {
			public Geometry getGeometry() {
				return null;
			}

			public double getDistanceSquared() {
				return distanceSquared;
			}

			public void getLocalToVWorld(Transform3D localToVWorld) {
			}

			public Shape3D getShape3D() {
				return shape;
			}
		};
	}

	/** Two shapes that skip the depth test, with one that does not between them: near before middle before far. */
	@Test
	void orderIsTransitive() {
		TransparencyComparator c = new TransparencyComparator();
		TransparencySortGeom near = geom(1, true), middle = geom(4, false), far = geom(9, true);
		assertTrue(c.compare(near, middle) < 0);
		assertTrue(c.compare(middle, far) < 0);
		assertTrue(c.compare(near, far) < 0);
	}
}
