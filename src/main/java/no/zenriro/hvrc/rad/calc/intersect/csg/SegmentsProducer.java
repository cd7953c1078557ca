package no.zenriro.hvrc.rad.calc.intersect.csg;

import no.zenriro.hvrc.rad.calc.intersect.Segment;

/**
 * Produces the parts of a segment that lie inside a solid.
 */
public interface SegmentsProducer {
    /**
     * Writes sorted, disjoint [from, to] parameter pairs (0 at the segment's start, 1 at its end)
     * into result, which the caller has cleared. memory is scratch space for nested solids.
     */
    void getSegments(Segment segment, Segments result, SegmentsMemory memory);
}
