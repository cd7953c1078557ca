/*
 * A source whose emission is spread through an OctTreeSplitter. The splitter is kept and handed
 * out by reference, not copied, so the source that setActivities returns shares the same splitter
 * object.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.dosim.split.OctTreeSplitter;

/**
 * A source spread over points in world coordinates, grouped in an octree.
 */
public class ImmutableOctTreeSource extends ImmutableSource {

    private final OctTreeSplitter octTreeSplitter;

    public ImmutableOctTreeSource(int id, ImutableActivities activities, ImutableShielding shielding, OctTreeSplitter octTreeSplitter) {
        super(id, activities, shielding);
        this.octTreeSplitter = octTreeSplitter;
    }

    public OctTreeSplitter getOctTreeSplitter() {
        return octTreeSplitter;
    }

    @Override
    public ImmutableSource setActivities(ImutableActivities activities) {
        return new ImmutableOctTreeSource(getId(), activities, getShielding(), octTreeSplitter);
    }
}
