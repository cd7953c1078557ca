package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.distance.DistanceProducer;

/**
 * Signed distances of a solid model.
 */
public class DistanceCreator {

    public static DistanceProducer createDistanceProducer(Node node) {
        return node;
    }
}
