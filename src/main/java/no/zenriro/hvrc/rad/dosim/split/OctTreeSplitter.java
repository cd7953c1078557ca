/*
 * Groups weighted points into a tree of boxes once, at construction, and then turns that tree into
 * weighted points for any number of detector positions. The constructor sums the weights and finds
 * the bounding box of all points. build gives each cell its weight and weighted centre, then
 * divides it at its middle into the octants that hold points. The public split walks down from the
 * root and asks the decider whether each cell with children must be opened. Every cell it leaves
 * closed becomes one point, weighted by its share of the root weight, and split never changes the
 * tree, so calls may be repeated.
 */
package no.zenriro.hvrc.rad.dosim.split;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector4f;

/**
 * A source made of many weighted points, grouped in an oct tree. For a detector, a cell far away
 * compared with its size stands for all its points as one point at their weighted centre; nearer
 * cells are opened up.
 */
public class OctTreeSplitter {

    public interface SplitDecider {
        /**
         * Whether a cell of the given diagonal at the given distance must be opened up.
         */
        boolean split(float cellDiagonal, float distance);
    }

    /**
     * Opens a cell when its diagonal times factor exceeds its distance to the detector.
     */
    public static class DefaultSplitDecider implements SplitDecider {
        /**
         * Public and not final, so a new value changes later decisions of any splitter holding
         * this decider. With factor 2, a cell of diagonal 3 at distance 5 is opened, since 6 > 5.
         */
        public float factor;

        public DefaultSplitDecider(float factor) {
            this.factor = factor;
        }

        @Override
        public boolean split(float cellDiagonal, float distance) {
            return cellDiagonal * factor > distance;
        }
    }

    /**
     * Bounds of a tree node. weight is the sum of its points' weights and cx, cy, cz is their
     * weighted centre. children holds only the octants that have points, or is null for a leaf.
     */
    private static class Cell {
        final float[] lower, upper;
        float weight, cx, cy, cz;
        Cell[] children;

        Cell(float[] lower, float[] upper) {
            this.lower = lower;
            this.upper = upper;
        }

        float diagonal() {
            float dx = upper[0] - lower[0], dy = upper[1] - lower[1], dz = upper[2] - lower[2];
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    public final float minCellAxisLength;
    public final int totalCount;
    public final double totalActivity;
    private final SplitDecider decider;
    private final Cell root;

    /**
     * @param points positions with their weight (activity) as w
     */
    public OctTreeSplitter(List<Vector4f> points, float minCellAxisLength, SplitDecider decider) {
        this.minCellAxisLength = minCellAxisLength;
        this.totalCount = points.size();
        this.decider = decider;
        double total = 0;
        // The corners start inverted so the first point sets both; with no points they stay so and
        // no tree is built.
        float[] lower = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] upper = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Vector4f p : points) {
            total += p.w;
            lower[0] = Math.min(lower[0], p.x); lower[1] = Math.min(lower[1], p.y); lower[2] = Math.min(lower[2], p.z);
            upper[0] = Math.max(upper[0], p.x); upper[1] = Math.max(upper[1], p.y); upper[2] = Math.max(upper[2], p.z);
        }
        this.totalActivity = total;
        root = points.isEmpty() ? null : build(new Cell(lower, upper), points);
    }

    /**
     * Points of equal weight.
     */
    public static OctTreeSplitter create(List<Vec3> points, float minCellAxisLength, SplitDecider decider) {
        // Every weight is 1, so totalActivity equals the number of points.
        List<Vector4f> weighted = new ArrayList<>(points.size());
        for (Vec3 p : points) {
            weighted.add(new Vector4f(p.x, p.y, p.z, 1));
        }
        return new OctTreeSplitter(weighted, minCellAxisLength, decider);
    }

    private Cell build(Cell cell, List<Vector4f> points) {
        for (Vector4f p : points) {
            cell.weight += p.w;
            cell.cx += p.x * p.w;
            cell.cy += p.y * p.w;
            cell.cz += p.z * p.w;
        }
        // With a zero total weight the centre falls back to the middle of the box instead of
        // dividing by zero.
        if (cell.weight != 0) {
            cell.cx /= cell.weight;
            cell.cy /= cell.weight;
            cell.cz /= cell.weight;
        } else {
            cell.cx = (cell.lower[0] + cell.upper[0]) / 2;
            cell.cy = (cell.lower[1] + cell.upper[1]) / 2;
            cell.cz = (cell.lower[2] + cell.upper[2]) / 2;
        }
        float longest = Math.max(cell.upper[0] - cell.lower[0], Math.max(cell.upper[1] - cell.lower[1], cell.upper[2] - cell.lower[2]));
        // A single point, or a box whose longest side is at most minCellAxisLength, stays a leaf;
        // the second test also ends the recursion when several points share one position.
        if (points.size() <= 1 || longest <= minCellAxisLength) {
            return cell;
        }
        float[] mid = {(cell.lower[0] + cell.upper[0]) / 2, (cell.lower[1] + cell.upper[1]) / 2, (cell.lower[2] + cell.upper[2]) / 2};
        List<List<Vector4f>> parts = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            parts.add(new ArrayList<>());
        }
        for (Vector4f p : points) {
            // Octant index: bit 0 is set for x above the middle, bit 1 for y and bit 2 for z, and
            // a point exactly on the middle goes to the lower half. A point high in x and z but
            // low in y lands in part 1 | 4 = 5.
            parts.get((p.x > mid[0] ? 1 : 0) | (p.y > mid[1] ? 2 : 0) | (p.z > mid[2] ? 4 : 0)).add(p);
        }
        List<Cell> children = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            if (!parts.get(i).isEmpty()) {
                float[] lo = new float[3], hi = new float[3];
                for (int a = 0; a < 3; a++) {
                    boolean high = (i >> a & 1) == 1;
                    lo[a] = high ? mid[a] : cell.lower[a];
                    hi[a] = high ? cell.upper[a] : mid[a];
                }
                children.add(build(new Cell(lo, hi), parts.get(i)));
            }
        }
        cell.children = children.toArray(new Cell[0]);
        return cell;
    }

    /**
     * Fills fractions with the cell points for a detector; weights add up to 1.
     *
     * @param usedCells if not null, gets the box of every cell that became a point
     */
    public void split(Tuple3f detector, Fractions fractions, List<BBox> usedCells) {
        fractions.clear();
        // A zero root weight would turn every fraction into a division by zero, so such a tree
        // gives no points.
        if (root != null && root.weight != 0) {
            split(root, detector, fractions, usedCells);
        }
    }

    private void split(Cell cell, Tuple3f d, Fractions fractions, List<BBox> usedCells) {
        float dx = cell.cx - d.x, dy = cell.cy - d.y, dz = cell.cz - d.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (cell.children != null && decider.split(cell.diagonal(), distance)) {
            for (Cell child : cell.children) {
                split(child, d, fractions, usedCells);
            }
        } else {
            // Each point lies in exactly one cell that gets added, so the added weights sum to the
            // root weight and these fractions sum to 1, up to float rounding.
            fractions.add(cell.cx, cell.cy, cell.cz, cell.weight / root.weight);
            if (usedCells != null) {
                usedCells.add(new BBox(new Vec3(cell.lower[0], cell.lower[1], cell.lower[2]), new Vec3(cell.upper[0], cell.upper[1], cell.upper[2])));
            }
        }
    }
}
