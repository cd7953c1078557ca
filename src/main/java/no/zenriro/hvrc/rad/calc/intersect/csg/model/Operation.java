/*
 * Folds the children's inside parts along one segment from left to right. The first child's parts
 * seed the accumulator, and each later child is merged in by the subclass's combine. Each call
 * takes three scratch sets from the shared memory. The fold is ordered, so child order matters
 * whenever combine is not symmetric.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsMemory;

/**
 * A node combining its children in order; subclasses name the combination.
 */
public abstract class Operation extends Node {
    public final List<Node> children = new ArrayList<>();

    public Operation add(Node child) {
        children.add(child);
        return this;
    }

    /**
     * Combines the accumulated result with the next child's parts.
     */
    abstract Segments combine(Segments accumulated, Segments child, Segments result);

    @Override
    public void getSegments(Segment segment, Segments result, SegmentsMemory memory) {
        result.clear();
        Segments acc = memory.get();
        Segments child = memory.get();
        Segments tmp = memory.get();
        for (int i = 0; i < children.size(); i++) {
            child.clear();
            // The child recurses with the same memory, so nested operations draw their own scratch
            // sets from it.
            children.get(i).getSegments(segment, child, memory);
            if (i == 0) {
                acc.set(child);
            } else {
                // combine writes into tmp rather than acc because acc is one of its inputs; the
                // result is then copied back into acc.
                combine(acc, child, tmp);
                acc.set(tmp);
            }
        }
        result.set(acc);
    }
}
