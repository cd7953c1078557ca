package no.zenriro.hvrc.rad.calc.model;

import org.jogamp.vecmath.Point3f;

/**
 * A source spread evenly along a segment, in world coordinates.
 */
public interface LineSource extends Source {

    Point3f getStartPos();

    Point3f getEndPos();
}
