package no.zenriro.hvrc.rad.calc.intersect;

import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsMemory;
import no.zenriro.hvrc.utils.j3d.BBox;

/**
 * A solid that a segment can be cut against: it yields the parts of the segment that lie inside.
 */
public interface Intersectable {

    /**
     * Axis aligned box holding the whole solid, in world space.
     */
    BBox getAABB();

    /**
     * Writes the inside parts of the segment into result as sorted, disjoint [from, to] pairs of
     * the segment parameter (0 at start, 1 at end). memory holds scratch space and may be reused.
     */
    void getSegments(Segment segment, Segments result, SegmentsMemory memory);

    /**
     * Length of the segment inside the solid, in the units of the segment's points.
     */
    default float getLength(Segment segment) {
        Segments result = new Segments();
        getSegments(segment, result, new SegmentsMemory());
        return result.getTotal() * segment.length();
    }
}
