package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;

/**
 * Segment cutting for a solid model. The producer is the model itself, so it can be turned back.
 */
public class SegmentsCreator {

    public static SegmentsProducer createSegmentsProducer(Node node) {
        return node;
    }

    /**
     * The model behind a producer made by createSegmentsProducer.
     */
    public static Node toNode(SegmentsProducer producer) {
        return (Node) producer;
    }
}
