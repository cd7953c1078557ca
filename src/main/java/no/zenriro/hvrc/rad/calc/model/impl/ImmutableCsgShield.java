/*
 * Holds a CSG shield: a segments producer for local space, world-space bounds and the
 * local-to-world matrix. Bounds and matrix are copied in and out, while the producer is shared as
 * given.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.rad.calc.model.CsgShield;
import no.zenriro.hvrc.utils.j3d.BBox;

import org.jogamp.vecmath.Matrix4f;

public class ImmutableCsgShield extends ImmutableShield implements CsgShield {

    private final SegmentsProducer segmentsProducer;
    private final BBox bbox;
    private final Matrix4f localToWorld;

    /**
     * @param segmentsProducer gives the segments in local space
     * @param bbox the bounds in world space
     */
    public ImmutableCsgShield(String material, boolean useBuildup, SegmentsProducer segmentsProducer, BBox bbox, Matrix4f localToWorld) {
        super(material, useBuildup);
        this.segmentsProducer = segmentsProducer;
        // A new BBox is built from the given corners, so the caller's box object itself is not
        // stored.
        this.bbox = new BBox(bbox.getLower(), bbox.getUpper());
        this.localToWorld = new Matrix4f(localToWorld);
    }

    @Override
    public SegmentsProducer getSegmentsProducer() {
        return segmentsProducer;
    }

    @Override
    public BBox getBBox() {
        return new BBox(bbox.getLower(), bbox.getUpper());
    }

    @Override
    public Matrix4f getLocalToWorld() {
        return new Matrix4f(localToWorld);
    }
}
