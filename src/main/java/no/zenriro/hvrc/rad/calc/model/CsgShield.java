package no.zenriro.hvrc.rad.calc.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.utils.j3d.BBox;

import org.jogamp.vecmath.Matrix4f;

/**
 * A shield shaped by a CSG tree, whose segments are produced in local space.
 */
public interface CsgShield extends Shield {

    SegmentsProducer getSegmentsProducer();

    /**
     * The bounds in world coordinates.
     */
    BBox getBBox();

    Matrix4f getLocalToWorld();
}
