package no.zenriro.hvrc.rad.calc.intersect.csg.visualisation;

import no.zenriro.hvrc.rad.calc.intersect.csg.distance.DistanceProducer;
import no.zenriro.hvrc.rad.vis.marchingcube.Cube;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Oct tree over a distance field that only refines cells the surface can pass through: a cell
 * whose centre is farther from the surface than half its diagonal is left as an empty leaf.
 */
public class DistanceOctTree {
    /**
     * The given box grown by a small margin, so a surface lying on the box is still inside it.
     */
    public final BBox aabb;
    public final DistanceProducer distanceProducer;

    public DistanceOctTree(BBox aabb, DistanceProducer distanceProducer) {
        Vec3 lower = aabb.getLower(), upper = aabb.getUpper();
        float margin = 0.02f * Math.max(upper.x - lower.x, Math.max(upper.y - lower.y, upper.z - lower.z)) + 1e-3f;
        this.aabb = new BBox(new Vec3(lower.x - margin, lower.y - margin, lower.z - margin),
                new Vec3(upper.x + margin, upper.y + margin, upper.z + margin));
        this.distanceProducer = distanceProducer;
    }

    /**
     * Builds the tree of the box, refined at most depth levels.
     */
    public OctTreeNode create(Vec3 lower, Vec3 upper, int depth) {
        return new OctTreeNode(lower.x, lower.y, lower.z, upper.x, upper.y, upper.z, depth);
    }

    public class OctTreeNode {
        public final float[] lower, upper;
        public OctTreeNode[] children = new OctTreeNode[0];
        /**
         * True for a leaf the surface may cross.
         */
        public boolean visible;

        OctTreeNode(float x0, float y0, float z0, float x1, float y1, float z1, int depth) {
            lower = new float[] {x0, y0, z0};
            upper = new float[] {x1, y1, z1};
            float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, cz = (z0 + z1) / 2;
            float hx = (x1 - x0) / 2, hy = (y1 - y0) / 2, hz = (z1 - z0) / 2;
            float halfDiagonal = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
            float d = distanceProducer.getDistance(new Vec3(cx, cy, cz));
            if (Math.abs(d) > halfDiagonal) {
                visible = false;
            } else if (depth <= 0) {
                visible = true;
            } else {
                children = new OctTreeNode[8];
                for (int i = 0; i < 8; i++) {
                    children[i] = new OctTreeNode(
                            (i & 1) == 0 ? x0 : cx, (i & 2) == 0 ? y0 : cy, (i & 4) == 0 ? z0 : cz,
                            (i & 1) == 0 ? cx : x1, (i & 2) == 0 ? cy : y1, (i & 4) == 0 ? cz : z1, depth - 1);
                }
            }
        }

        /**
         * Puts this cell's corners into the cube with the negated distance as value, so the
         * inside of the solid counts as above the iso value 0.
         */
        public void initCorners(Cube cube) {
            Vec3 p = new Vec3();
            for (int i = 0; i < 8; i++) {
                float x = (i & 1) == 0 ? lower[0] : upper[0];
                float y = (i & 2) == 0 ? lower[1] : upper[1];
                float z = (i & 4) == 0 ? lower[2] : upper[2];
                p.set(x, y, z);
                cube.set(i, x, y, z, -distanceProducer.getDistance(p));
            }
        }
    }

    /**
     * Emits the surface of every visible leaf below node into sink.
     */
    public static void generate(OctTreeNode node, CubeTriangleSink sink, Cube cube) {
        if (node.children.length == 0) {
            if (node.visible) {
                node.initCorners(cube);
                cube.generate(0, sink);
            }
            return;
        }
        for (OctTreeNode child : node.children) {
            generate(child, sink, cube);
        }
    }
}
