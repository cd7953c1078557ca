/*
 * Difference solid. Its intervals come from subtracting each child's intervals in turn. Its
 * distance is the first child's distance intersected with the complement of every later child.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;

/**
 * The first child with every later child cut away.
 */
public class Difference extends Operation {
    @Override
    Segments combine(Segments accumulated, Segments child, Segments result) {
        return Segments.difference(accumulated, child, result);
    }

    @Override
    public float getDistance(float x, float y, float z) {
        // An empty difference has nothing inside, so every point counts as infinitely far away.
        if (children.isEmpty()) {
            return Float.MAX_VALUE;
        }
        float d = children.get(0).getDistance(x, y, z);
        for (int i = 1; i < children.size(); i++) {
            d = Math.max(d, -children.get(i).getDistance(x, y, z));
        }
        return d;
    }

    @Override
    public void addBounds(float[] bounds) {
        // Cutting never adds volume, so only the first child's bounds are used.
        if (!children.isEmpty()) {
            children.get(0).addBounds(bounds);
        }
    }
}
