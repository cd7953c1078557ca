/*
 * Intersection solid. Its intervals shrink child by child, and its distance is the largest of the
 * child distances.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;

/**
 * Only what is inside every child.
 */
public class Intersection extends Operation {
    @Override
    Segments combine(Segments accumulated, Segments child, Segments result) {
        return Segments.intersection(accumulated, child, result);
    }

    @Override
    public float getDistance(float x, float y, float z) {
        if (children.isEmpty()) {
            // With no children nothing is inside, so every point counts as infinitely far away.
            return Float.MAX_VALUE;
        }
        float d = -Float.MAX_VALUE;
        for (Node child : children) {
            d = Math.max(d, child.getDistance(x, y, z));
        }
        return d;
    }

    @Override
    public void addBounds(float[] bounds) {
        // common starts as the first child's box, and each later box shrinks it: the minimums keep
        // the larger value and the maximums the smaller.
        float[] common = null;
        for (Node child : children) {
            float[] b = emptyBounds();
            child.addBounds(b);
            if (common == null) {
                common = b;
            } else {
                for (int i = 0; i < 3; i++) {
                    common[i] = Math.max(common[i], b[i]);
                    common[i + 3] = Math.min(common[i + 3], b[i + 3]);
                }
            }
        }
        // Children that do not overlap leave an inverted box, which is skipped, so the bounds stay
        // as they were. For example, x ranges [0, 2] and [3, 5] give a minimum of 3 and a maximum
        // of 2.
        if (common != null && common[0] <= common[3] && common[1] <= common[4] && common[2] <= common[5]) {
            for (int i = 0; i < 3; i++) {
                bounds[i] = Math.min(bounds[i], common[i]);
                bounds[i + 3] = Math.max(bounds[i + 3], common[i + 3]);
            }
        }
    }
}
