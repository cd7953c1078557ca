/*
 * Turns each scene shield into a solid that reports which parts of a segment lie inside it, as
 * ranges of the segment parameter from 0 to 1. CSG shields keep their own producer and
 * local-to-world matrix. Closed meshes become a MeshShape in local space, and boxes, spheres,
 * cones and hollow cylinders become CSG nodes placed directly in world space. A query first
 * rejects the segment with a slab test against the world bounding box. When there is a matrix, it
 * then maps the segment's end points into local space before asking the producer. MeshShape finds
 * where the line crosses triangles, optionally pruned by a hierarchy, sorts and merges the
 * crossings, and pairs them into inside ranges.
 */
package no.zenriro.hvrc.rad.dosim.scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.rad.calc.intersect.Intersectable;
import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsMemory;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Box;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Cone;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Cylinder;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Difference;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Sphere;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBvhClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBvhClosedMeshShield.ImmutableBvhNode;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableConeShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableCsgShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableHollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSphereShield;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Matrix4f;

/**
 * The shields of a scene as solids a segment can be cut against, with their material.
 */
public class WrappedShields {

    /**
     * A shield as a solid in world space, with its material and its place in the scene's list.
     */
    public static class WrappedShield implements Intersectable {
        /**
         * The position of the shield in the list given to the WrappedShields constructor.
         */
        public final int index;
        public final String material;
        public final boolean useBuildup;
        private final SegmentsProducer producer;
        /**
         * Null when the producer already works in world coordinates, as the node-based shields do.
         */
        private final Matrix4f worldToLocal;
        private final BBox aabb;
        /**
         * The lower corner then the upper corner, so bounds[a] and bounds[a + 3] are the minimum
         * and maximum on axis a.
         */
        private final float[] bounds;

        WrappedShield(int index, Shield shield, SegmentsProducer producer, Matrix4f localToWorld, BBox aabb) {
            this.index = index;
            this.material = shield.getMaterial();
            this.useBuildup = shield.getUseBuildup();
            this.producer = producer;
            // A copy is inverted, so the given matrix is left as it was.
            this.worldToLocal = localToWorld == null ? null : new Matrix4f(localToWorld);
            if (this.worldToLocal != null) {
                this.worldToLocal.invert();
            }
            this.aabb = aabb;
            Vec3 l = aabb.getLower(), u = aabb.getUpper();
            this.bounds = new float[] {l.x, l.y, l.z, u.x, u.y, u.z};
        }

        @Override
        public BBox getAABB() {
            // Builds a new box from the stored corners on each call.
            return new BBox(aabb.getLower(), aabb.getUpper());
        }

        /**
         * Whether the segment passes through the bounding box at all.
         */
        private boolean mayIntersect(Segment s) {
            // Narrows the segment's parameter range [0, 1] axis by axis. For example, x from 0 to
            // 10 against a box from 2 to 4 gives ta = 0.2 and tb = 0.4, so the range becomes [0.2,
            // 0.4].
            float t0 = 0, t1 = 1;
            float[] start = {s.start.x, s.start.y, s.start.z}, end = {s.end.x, s.end.y, s.end.z};
            for (int a = 0; a < 3; a++) {
                float d = end[a] - start[a];
                // The segment does not move along this axis, so it misses unless its start lies
                // inside the slab.
                if (Math.abs(d) < 1e-12f) {
                    if (start[a] < bounds[a] || start[a] > bounds[a + 3]) return false;
                } else {
                    float ta = (bounds[a] - start[a]) / d, tb = (bounds[a + 3] - start[a]) / d;
                    t0 = Math.max(t0, Math.min(ta, tb));
                    t1 = Math.min(t1, Math.max(ta, tb));
                    // Once the ranges no longer overlap, the segment cannot touch the box.
                    if (t0 > t1) return false;
                }
            }
            return true;
        }

        @Override
        public void getSegments(Segment segment, Segments result, SegmentsMemory memory) {
            // Cleared first, so a rejected segment leaves zero parts, which callers check through
            // segmentCount.
            result.clear();
            if (!mayIntersect(segment)) {
                return;
            }
            if (worldToLocal == null) {
                producer.getSegments(segment, result, memory);
            } else {
                // Only the end points are mapped. An affine map keeps each point's parameter along
                // the segment, so the ranges returned in local space hold for the world segment
                // too.
                Segment local = new Segment(transform(worldToLocal, segment.start), transform(worldToLocal, segment.end));
                producer.getSegments(local, result, memory);
            }
        }
    }

    public final List<WrappedShield> shields = new ArrayList<>();

    public WrappedShields(List<? extends Shield> sceneShields) {
        for (int i = 0; i < sceneShields.size(); i++) {
            // The loop counter becomes the shield's index.
            shields.add(toIntersectable(ToImmutable.toImmutableShield(sceneShields.get(i)), i));
        }
    }

    /**
     * The shield as a solid; index is its place in the scene's shield list.
     */
    public static WrappedShield toIntersectable(ImmutableShield shield, int index) {
        if (shield instanceof ImmutableCsgShield csg) {
            return new WrappedShield(index, shield, csg.getSegmentsProducer(), csg.getLocalToWorld(), csg.getBBox());
        }
        // The hierarchy is used only for the BVH mesh subtype. The world box comes from
        // transforming every vertex by the local-to-world matrix.
        if (shield instanceof ImmutableClosedMeshShield mesh) {
            Matrix4f m = mesh.getLocalToWorld();
            MeshShape shape = new MeshShape(mesh.getCoords(), mesh.getIndices(),
                    mesh instanceof ImmutableBvhClosedMeshShield bvh ? bvh.getBvhRoot() : null);
            return new WrappedShield(index, shield, shape, m, shape.getWorldAABB(m));
        }
        // These nodes carry their transform themselves, so no world-to-local matrix is kept and
        // the box comes from the node.
        Node node = toNode(shield);
        return new WrappedShield(index, shield, node, null, AABBCreator.createAABB(node));
    }

    private static Node toNode(ImmutableShield shield) {
        if (shield instanceof ImmutableBoxShield box) {
            // minMax holds the lower then the upper corner. The solid is sized by the difference
            // and placed at the midpoint; for example, 0,0,0 to 2,4,6 gives size 2, 4, 6 at 1, 2,
            // 3 before the local-to-world matrix.
            float[] mm = box.getMinMax();
            Mat4 m = new Mat4(box.getLocalToWorld()).mul_(new Mat4().translate((mm[0] + mm[3]) / 2, (mm[1] + mm[4]) / 2, (mm[2] + mm[5]) / 2));
            return new Box(mm[3] - mm[0], mm[4] - mm[1], mm[5] - mm[2], m);
        }
        if (shield instanceof ImmutableSphereShield sphere) {
            Vec3 p = sphere.getPosition();
            // Only the position is applied; the sphere is placed by translation alone.
            return new Sphere(sphere.getRadius(), new Mat4().translate(p.x, p.y, p.z));
        }
        if (shield instanceof ImmutableConeShield cone) {
            // the shield's cone stands on its local origin; the solid's is centred
            return new Cone(cone.getRadius(), cone.getHeight(), new Mat4(cone.getLocalToWorld()).mul_(new Mat4().translate(0, cone.getHeight() / 2, 0)));
        }
        if (shield instanceof ImmutableHollowCylinderShield c) {
            Mat4 m = new Mat4(c.getLocalToWorld());
            Cylinder outer = new Cylinder(c.getRadius(), c.getHeight(), m);
            // With no inner radius or no inner height, the shield is a solid cylinder.
            if (c.getInnerRadius() <= 0 || c.getInnerHeight() <= 0) {
                return outer;
            }
            // the hollow is centred in the height of the outer cylinder
            Difference d = new Difference();
            d.add(outer);
            // The shift along local y is half the height difference; for example, height 10 with
            // inner height 6 moves the inner cylinder by 2.
            d.add(new Cylinder(c.getInnerRadius(), c.getInnerHeight(),
                    new Mat4(m).mul_(new Mat4().translate(0, (c.getHeight() - c.getInnerHeight()) / 2, 0))));
            return d;
        }
        // Any other shield type is rejected when the shields are wrapped, not when they are
        // queried.
        throw new IllegalArgumentException("Unknown shield type " + shield.getClass().getName());
    }

    /**
     * Applies the upper three rows, including the translation column, and ignores the bottom row,
     * so it suits affine matrices.
     */
    static Vec3 transform(Matrix4f m, Vec3 p) {
        return new Vec3(m.m00 * p.x + m.m01 * p.y + m.m02 * p.z + m.m03,
                m.m10 * p.x + m.m11 * p.y + m.m12 * p.z + m.m13,
                m.m20 * p.x + m.m21 * p.y + m.m22 * p.z + m.m23);
    }

    /**
     * A closed triangle mesh in local space: a line enters and leaves it in turn, so its
     * crossings sorted along the line pair up into inside parts. A hierarchy, when given, limits
     * the triangles tested.
     */
    public static class MeshShape implements SegmentsProducer {
        /**
         * Three floats per vertex, and three vertex numbers per triangle in indices.
         */
        private final float[] coords;
        private final int[] indices;
        private final ImmutableBvhNode bvh;

        public MeshShape(float[] coords, int[] indices, ImmutableBvhNode bvh) {
            this.coords = coords;
            this.indices = indices;
            this.bvh = bvh;
        }

        BBox getWorldAABB(Matrix4f m) {
            // Starts at the extremes so the first vertex sets every bound. An empty mesh gives a
            // zero-size box at the origin instead.
            float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            // A trailing group of fewer than three values is ignored.
            for (int i = 0; i + 2 < coords.length; i += 3) {
                Vec3 w = transform(m, new Vec3(coords[i], coords[i + 1], coords[i + 2]));
                b[0] = Math.min(b[0], w.x); b[1] = Math.min(b[1], w.y); b[2] = Math.min(b[2], w.z);
                b[3] = Math.max(b[3], w.x); b[4] = Math.max(b[4], w.y); b[5] = Math.max(b[5], w.z);
            }
            return coords.length == 0 ? new BBox(new Vec3(), new Vec3()) : new BBox(new Vec3(b[0], b[1], b[2]), new Vec3(b[3], b[4], b[5]));
        }

        @Override
        public void getSegments(Segment segment, Segments result, SegmentsMemory memory) {
            // d is the unnormalised segment vector, so t = 0 is the start and t = 1 the end.
            float[] s = {segment.start.x, segment.start.y, segment.start.z};
            float[] d = {segment.end.x - s[0], segment.end.y - s[1], segment.end.z - s[2]};
            float[] hits = crossings(s, d);
            // Consecutive crossings are taken as enter then leave, clipped to the segment. For
            // example, -0.5, 0.3, 0.7, 1.4 gives 0 to 0.3 and 0.7 to 1. An odd last crossing is
            // left unpaired, and pairs wholly outside the segment are dropped.
            for (int i = 0; i + 1 < hits.length; i += 2) {
                float from = Math.max(0, hits[i]), to = Math.min(1, hits[i + 1]);
                if (from < to) {
                    result.addAtEnd(from, to);
                }
            }
        }

        /**
         * Whether the point is inside: an odd number of crossings lie ahead of it along x.
         */
        public boolean contains(float x, float y, float z) {
            // Casts along +x and counts only the crossings strictly ahead of the point.
            int ahead = 0;
            for (float t : crossings(new float[] {x, y, z}, new float[] {1, 0, 0})) {
                if (t > 0) ahead++;
            }
            return (ahead & 1) == 1;
        }

        /**
         * Sorted line parameters where the infinite line s + t d crosses the surface.
         */
        float[] crossings(float[] s, float[] d) {
            // The hit array may be replaced as it grows, so helpers return it, while the count
            // lives in a one-element array they can update.
            float[] hits = new float[8];
            int[] count = {0};
            if (bvh != null) {
                hits = collect(bvh, s, d, hits, count);
            } else {
                for (int t = 0; t < indices.length / 3; t++) {
                    hits = hit(t, s, d, hits, count);
                }
            }
            // Sorting puts the crossings in order along the line; a value within 1e-6 of the last
            // kept one is then dropped.
            float[] sorted = Arrays.copyOf(hits, count[0]);
            Arrays.sort(sorted);
            int n = 0;
            for (int i = 0; i < sorted.length; i++) {
                // a line through an edge hits both triangles there; count it once
                if (n == 0 || sorted[i] - sorted[n - 1] > 1e-6f) {
                    sorted[n++] = sorted[i];
                }
            }
            return Arrays.copyOf(sorted, n);
        }

        private float[] collect(ImmutableBvhNode node, float[] s, float[] d, float[] hits, int[] count) {
            // A slab test on the node box for the infinite line, with t unbounded either way. If
            // the line misses the box, the node's triangles and children are skipped.
            float t0 = -Float.MAX_VALUE, t1 = Float.MAX_VALUE;
            for (int a = 0; a < 3; a++) {
                if (Math.abs(d[a]) < 1e-12f) {
                    if (s[a] < node.minMax[a] || s[a] > node.minMax[a + 3]) return hits;
                } else {
                    float ta = (node.minMax[a] - s[a]) / d[a], tb = (node.minMax[a + 3] - s[a]) / d[a];
                    t0 = Math.max(t0, Math.min(ta, tb));
                    t1 = Math.min(t1, Math.max(ta, tb));
                }
            }
            if (t0 > t1) {
                return hits;
            }
            // The node's own triangles are tested before its children.
            for (int t : node.triangles) {
                hits = hit(t, s, d, hits, count);
            }
            if (node.left != null) hits = collect(node.left, s, d, hits, count);
            if (node.right != null) hits = collect(node.right, s, d, hits, count);
            return hits;
        }

        /**
         * Adds the line parameter where the line crosses triangle t, if it does.
         */
        private float[] hit(int t, float[] s, float[] d, float[] hits, int[] count) {
            // Vertex numbers times three give offsets into coords. From here the line-triangle
            // test uses the edge vectors and cross products.
            int a = 3 * indices[3 * t], b = 3 * indices[3 * t + 1], c = 3 * indices[3 * t + 2];
            float e1x = coords[b] - coords[a], e1y = coords[b + 1] - coords[a + 1], e1z = coords[b + 2] - coords[a + 2];
            float e2x = coords[c] - coords[a], e2y = coords[c + 1] - coords[a + 1], e2z = coords[c + 2] - coords[a + 2];
            float px = d[1] * e2z - d[2] * e2y, py = d[2] * e2x - d[0] * e2z, pz = d[0] * e2y - d[1] * e2x;
            float det = e1x * px + e1y * py + e1z * pz;
            // A determinant near zero means the line runs parallel to the triangle's plane, so no
            // crossing is recorded.
            if (Math.abs(det) < 1e-12f) {
                return hits;
            }
            float inv = 1 / det;
            float tx = s[0] - coords[a], ty = s[1] - coords[a + 1], tz = s[2] - coords[a + 2];
            float u = (tx * px + ty * py + tz * pz) * inv;
            // u is the first barycentric coordinate; outside 0 to 1 the line misses the triangle.
            if (u < 0 || u > 1) {
                return hits;
            }
            float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
            float v = (d[0] * qx + d[1] * qy + d[2] * qz) * inv;
            // v must be at least zero and u + v at most 1 for the point to lie in the triangle.
            if (v < 0 || u + v > 1) {
                return hits;
            }
            // The array doubles when full, from 8 to 16 and so on.
            if (count[0] == hits.length) {
                hits = Arrays.copyOf(hits, 2 * hits.length);
            }
            // The stored t is the line parameter with no range check, so crossings before the
            // start or past the end are kept, which the pairing in getSegments needs.
            hits[count[0]++] = (e2x * qx + e2y * qy + e2z * qz) * inv;
            return hits;
        }
    }
}
