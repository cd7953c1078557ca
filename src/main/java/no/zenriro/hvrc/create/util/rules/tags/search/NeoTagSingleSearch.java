/*
 * Runs one NeoTagSearchData query against a NeoWorld, either over every object the world reports
 * as having a NeoComponent or over a parent's subtree, and returns the hits wrapped by the world.
 */
package no.zenriro.hvrc.create.util.rules.tags.search;

import java.util.List;

import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;

public class NeoTagSingleSearch {
    public final NeoTagSearchData neoTagSearchData;
    public final NeoWorld neoWorld;

    public NeoTagSingleSearch(NeoTagSearchData neoTagSearchData, NeoWorld world) {
        this.neoTagSearchData = neoTagSearchData;
        this.neoWorld = world;
    }

    public List<NeoObject> search() {
        // Each object is tested per component, so it is returned once if any one of its components
        // passes both tag lists.
        return SearchUtils.getNeoObjectsMatching(neoWorld.getObjectsWithNeoComponent(), neoTagSearchData, neoWorld);
    }

    /**
     * Same filtering as search (visibility, ignore-tags), applied to whatever
     * getChildObjectsInTree returns for parent.
     */
    public List<NeoObject> searchForChildren(NeoObject parent) {
        return SearchUtils.getNeoObjectsMatching(parent.getSimulationObject().getTransform().getChildObjectsInTree(), neoTagSearchData, neoWorld);
    }
}
