package no.zenriro.hvrc.rad.calc.intersect.csg;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of scratch Segments for evaluating nested solids without allocating per ray. clear() hands
 * every pooled object out again, so call it before each new query.
 */
public class SegmentsMemory {
    private final List<Segments> pool = new ArrayList<>();
    private int used = 0;

    public void clear() {
        used = 0;
    }

    /**
     * An empty Segments that stays reserved until the next clear().
     */
    public Segments get() {
        if (used == pool.size()) {
            pool.add(new Segments());
        }
        Segments s = pool.get(used++);
        s.clear();
        return s;
    }
}
