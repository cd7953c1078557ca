/*
 * Union of its children. Segment parts are united pairwise through the base fold, the distance is
 * the smallest child distance, and the bounds grow by each child's box.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;

/**
 * Everything inside any child. Without children it is empty.
 */
public class Union extends Operation {
    @Override
    Segments combine(Segments accumulated, Segments child, Segments result) {
        return Segments.unite(accumulated, child, result);
    }

    @Override
    public float getDistance(float x, float y, float z) {
        // With no children the distance stays at Float.MAX_VALUE, which reads as far outside
        // everywhere.
        float d = Float.MAX_VALUE;
        for (Node child : children) {
            d = Math.min(d, child.getDistance(x, y, z));
        }
        return d;
    }

    @Override
    public void addBounds(float[] bounds) {
        for (Node child : children) {
            child.addBounds(bounds);
        }
    }
}
