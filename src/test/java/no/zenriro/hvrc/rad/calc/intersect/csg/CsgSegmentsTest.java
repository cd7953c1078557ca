/*
 * Cuts test segments against CSG nodes built from a box with a ball removed, and expects results
 * as fractions of the segment length. Shields wrapped by WrappedShields are checked for the length
 * of each segment that lies inside a pipe, a turned box and a closed mesh. Segments, the interval
 * set type, is checked directly for union, intersection and difference.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.intersect.Intersectable;
import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.DistanceCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBvhClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableHollowCylinderShield;
import no.zenriro.hvrc.rad.dosim.scene.WrappedShields;
import no.zenriro.hvrc.rad.dosim.utils.BvhUtils;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.Test;

class CsgSegmentsTest {

    /**
     * Each call uses a fresh SegmentsMemory and a fresh result, so no state carries over between
     * cuts.
     */
    private static Segments cut(SegmentsProducer producer, Vec3 from, Vec3 to) {
        Segments result = new Segments();
        producer.getSegments(new Segment(from, to), result, new SegmentsMemory());
        return result;
    }

    /**
     * A 2 m box with a ball of radius 0.5 cut out, placed 1 m up: a ray through its middle is
     * inside for 0.5 m on each side of the hole.
     */
    @Test
    void rayThroughBoxWithHole() {
        CsgOperation diff = PropertyOwnerFactory.create(CsgOperation.class);
        diff.operator.set(CsgOperation.Operator.DIFFERENCE);
        diff.add(CsgBox.create("box", new Vec3(2, 2, 2), new Mat4()));
        diff.add(CsgSphere.create("hole", 0.5f, new Mat4()));
        diff.translation.set(new Vec3(0, 1, 0));
        Node node = CsgNodeToNode.toNode(diff, new Mat4());

        // The segment runs 4 m from x = -2 to x = 2. The box covers x -1..1, which is t
        // 0.25..0.75, and the hole covers x -0.5..0.5, which is t 0.375..0.625, leaving two inside
        // intervals.
        Segments s = cut(SegmentsCreator.createSegmentsProducer(node), new Vec3(-2, 1, 0), new Vec3(2, 1, 0));
        assertEquals(2, s.segmentCount);
        assertEquals(0.25f, s.from(0), 1e-5);
        assertEquals(0.375f, s.to(0), 1e-5);
        assertEquals(0.625f, s.from(1), 1e-5);
        assertEquals(0.75f, s.to(1), 1e-5);
        // At x = 0.75 the point is 0.25 from the box face at x = 1 and 0.25 from the hole surface
        // at x = 0.5; the negative sign marks a point inside the solid.
        assertEquals(-0.25f, DistanceCreator.createDistanceProducer(node).getDistance(new Vec3(0.75f, 1, 0)), 0.005);
    }

    @Test
    void shieldLengthsAlongRays() {
        Matrix4f identity = new Matrix4f();
        identity.setIdentity();
        // pipe standing on the origin, wall 0.5 m, crossed through its axis at mid height
        Intersectable pipe = WrappedShields.toIntersectable(new ImmutableHollowCylinderShield("Lead", true, 1, 2, 0.5f, 2, identity), 0);
        // The segment crosses two walls of 0.5 m each, so 1 m of it lies inside.
        assertEquals(1f, pipe.getLength(new Segment(new Vec3(-3, 1, 0), new Vec3(3, 1, 0))), 1e-4);

        // box of 1 x 2 x 3 turned 90 degrees about y and moved: the x ray now crosses its 3 m side
        Matrix4f turned = new Mat4().translate(5, 0, 0).rotateEulerDeg(0, 90, 0).getMatrix4f();
        Intersectable box = WrappedShields.toIntersectable(new ImmutableBoxShield("Iron", true, new Point3f(-0.5f, 0, -1.5f),
                new Point3f(0.5f, 2, 1.5f), turned), 1);
        assertEquals(3f, box.getLength(new Segment(new Vec3(0, 1, 0), new Vec3(10, 1, 0))), 1e-4);
        assertEquals(0f, box.getLength(new Segment(new Vec3(0, 1, 0), new Vec3(3, 1, 0))), 1e-6);

        // closed cube mesh of side 2 with a hierarchy; the segment starts inside it
        float[] c = {-1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1};
        int[] idx = {0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4, 3, 6, 2, 3, 7, 6, 0, 4, 7, 0, 7, 3, 1, 2, 6, 1, 6, 5};
        Intersectable mesh = WrappedShields.toIntersectable(new ImmutableBvhClosedMeshShield("Water", false, c, idx, identity,
                BvhUtils.createImmutableBvhNode(c, idx)), 2);
        // Only the part inside counts: the segment starts at x = 0.3 inside the cube and leaves at
        // x = 1, which gives 0.7.
        assertEquals(0.7f, mesh.getLength(new Segment(new Vec3(0.3f, 0.2f, 0.1f), new Vec3(5, 0.2f, 0.1f))), 1e-4);
    }

    @Test
    void intervalSetOperations() {
        // a holds 0..10 and 20..30, b holds 5..25.
        Segments a = new Segments().addAtEnd(0, 10).addAtEnd(20, 30);
        Segments b = new Segments().addAtEnd(5, 25);
        // Union with b bridges the gap between a's two intervals, leaving one interval 0..30.
        assertEquals("Segments[0.0..30.0]", Segments.unite(a, b, new Segments()).toString());
        assertEquals("Segments[5.0..10.0, 20.0..25.0]", Segments.intersection(a, b, new Segments()).toString());
        assertEquals("Segments[0.0..5.0, 25.0..30.0]", Segments.difference(a, b, new Segments()).toString());
        // Intervals that touch at 10 merge into one interval.
        assertEquals("Segments[0.0..20.0]", Segments.unite(new Segments().addAtEnd(0, 10), new Segments().addAtEnd(10, 20), new Segments()).toString());
    }
}
