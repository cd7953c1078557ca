/*
 * Finds pairs of world objects where the first matches criteria t1 and the second matches t2,
 * taking candidates through SearchUtils from neoWorld's objects with a NeoComponent. search takes
 * the cross product, searchForChildren pairs each t1 match with t2 matches below it or, for
 * parent-group objects, below their parent, and searchIgnoreEmpty lets one side be missing by
 * filling its slot with null. search and searchIgnoreEmpty route pairs through addToResult, which
 * drops self-pairs and reversed duplicates.
 */
package no.zenriro.hvrc.create.util.rules.tags.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.GroupComponent;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public final class NeoTagPairSearch {
    public final NeoTagSearchData t1;
    public final NeoTagSearchData t2;
    public final NeoWorld neoWorld;
    private final boolean isEqualSearchData;
    public final boolean isAllowEqualPairs;

    public NeoTagPairSearch(NeoTagSearchData t1, NeoTagSearchData t2, NeoWorld world) {
        this(t1, t2, world, false);
    }

    public NeoTagPairSearch(NeoTagSearchData t1, NeoTagSearchData t2, NeoWorld world, boolean allowEqualPairs) {
        this.t1 = t1;
        this.t2 = t2;
        this.neoWorld = world;
        isAllowEqualPairs = allowEqualPairs;

        // Computed once from NeoTagSearchData.equals, which ignores tag case; when true, (A,B) and
        // (B,A) are treated as one pair.
        isEqualSearchData = t1.equals(t2);
    }

    public List<Pair<NeoObject, NeoObject>> search() {
        List<Pair<NeoObject, NeoObject>> pairs = new ArrayList<>();

        List<NeoObject> t1s = SearchUtils.getNeoObjectsMatching(neoWorld.getObjectsWithNeoComponent(), t1, neoWorld);
        List<NeoObject> t2s = SearchUtils.getNeoObjectsMatching(neoWorld.getObjectsWithNeoComponent(), t2, neoWorld);

        for (NeoObject no1 : t1s) {
            for (NeoObject no2 : t2s) {
                addToResult(pairs, no1, no2);
            }
        }

        return pairs;
    }

    private void addToResult(List<Pair<NeoObject, NeoObject>> pairs, NeoObject no1, NeoObject no2) {
        // An object paired with itself is dropped unless isAllowEqualPairs is set.
        if (no1 != no2 || isAllowEqualPairs) {
            boolean add = true;

            // With identical search data, skip pairs already present in either order
            if (isEqualSearchData && !(isAllowEqualPairs && no1 == no2)){
                // Existing pairs are compared by identity. Example with equal criteria matching A
                // and B: (A,B) is kept and (B,A) rejected. Allowed self-pairs bypass this scan
                // because (A,B) would otherwise reject (B,B).
                for (Pair<NeoObject, NeoObject> pair : pairs) {
                    boolean containsNo1 = pair.getFirst() == no1 || pair.getSecond() == no1;
                    boolean containsNo2 = pair.getFirst() == no2 || pair.getSecond() == no2;

                    if (containsNo1 && containsNo2) {
                        add = false;
                        break;
                    }
                }
            }

            if (add) {
                pairs.add(new Pair<>(no1, no2));
            }
        }
    }

    /**
     * Only searches for t1s that have children t2s
     */
    public List<Pair<NeoObject, NeoObject>> searchForChildren() {
        return searchForChildren(false);
    }

    /**
     * Each t1 match p gets one pair per t2 match found in its subtree; a parent-group object with
     * a parent also pairs with t2 matches under that parent. The children map caches each parent's
     * lookup so siblings share it.
     */
    public List<Pair<NeoObject, NeoObject>> searchForChildren(boolean addIfNoChildrenFound) {
        List<Pair<NeoObject, NeoObject>> pairs = new ArrayList<>();

        List<NeoObject> t1s = SearchUtils.getNeoObjectsMatching(neoWorld.getObjectsWithNeoComponent(), t1, neoWorld);

        // Despite its name, this list holds only the simulation objects of the t1 matches, and
        // every getChildObjectsInTree call below receives it.
        ArrayList<SimulationObject> objectsWithNeoComponent = new ArrayList<>();
        t1s.forEach(go -> objectsWithNeoComponent.add(go.getSimulationObject()));

        Map<SimulationObject, List<SimulationObject>> children = new HashMap<>();

        for (NeoObject p : t1s) {
            if (GroupComponent.isParentGroupObject(p) && p.getSimulationObject().getParent() != null) {

                if (!children.containsKey(p.getSimulationObject().getParent())) {
                    children.put(p.getSimulationObject().getParent(),
                            p.getSimulationObject().getParent().getTransform().getChildObjectsInTree(objectsWithNeoComponent));
                }

                pairs.addAll(SearchUtils.getNeoObjectsMatching(children.get(p.getSimulationObject().getParent()), t2, neoWorld).stream()
                        .map(go -> new Pair<>(p, go))
                        .collect(Collectors.toList()));
            }

            List<NeoObject> t2s = SearchUtils.getNeoObjectsMatching(p.getSimulationObject().getTransform().getChildObjectsInTree(objectsWithNeoComponent), t2, neoWorld);

            pairs.addAll(t2s.stream()
                    .map(go -> new Pair<>(p, go))
                    .collect(Collectors.toList()));

            // Only matches from p's own subtree count here, so p can get (p, null) even after the
            // parent branch added pairs for it.
            if (addIfNoChildrenFound && t2s.isEmpty()) {
                pairs.add(new Pair<>(p, null));
            }
        }

        return pairs;
    }

    /**
     * Unlike search, a side whose tags are both empty is skipped instead of searched. If only one
     * side yields objects, each is paired with null in the other slot; if neither does, the result
     * is empty.
     */
    public List<Pair<NeoObject, NeoObject>> searchIgnoreEmpty() {
        List<Pair<NeoObject, NeoObject>> pairs = new ArrayList<>();

        List<NeoObject> t1s = null;
        List<NeoObject> t2s = null;

        boolean foundObjectForT1 = false;
        boolean foundObjectForT2 = false;

        // t1s and t2s stay null when skipped; the found flags guard every later use of them.
        if (!t1.isTagsEmpty()) {
            t1s = SearchUtils.getNeoObjectsMatching(neoWorld.getObjectsWithNeoComponent(), t1, neoWorld);

            foundObjectForT1 = t1s.size() > 0;
        }
        if (!t2.isTagsEmpty()) {
            t2s = SearchUtils.getNeoObjectsMatching(neoWorld.getObjectsWithNeoComponent(), t2, neoWorld);

            foundObjectForT2 = t2s.size() > 0;
        }

        if (foundObjectForT1) {
            if (foundObjectForT2) {
                //Use the original search function
                for (NeoObject no1 : t1s) {
                    for (NeoObject no2 : t2s) {
                        addToResult(pairs, no1, no2);
                    }
                }
            } else {
                //We only have data for t1, list them all as if there was a match for t2
                for (NeoObject no1 : t1s) {
                    pairs.add(new Pair<>(no1, null));
                }
            }
        } else if (foundObjectForT2) {
            //We have no data for t1, but some data for t2
            //We list them as if there was a t1 for each of them

            for (NeoObject no2 : t2s) {
                pairs.add(new Pair<>(null, no2));
            }
        }

        return pairs;
    }
}
