/*
 * Selects simulation objects whose NeoComponent tags satisfy a required and an optional
 * space-separated tag list, each with a count and an exact or at-least mode, after dropping
 * invisible objects and components tagged ignore-tags. Tag strings are trimmed and split once,
 * ALL's Integer.MAX_VALUE is resolved to the part count, and getNumMatches does the per-component
 * counting that containsExact and containsGreaterOrEqual compare. The HashSet overloads apply the
 * same counting to a plain set of strings. isSameScope uses NeoTagSearchData.matches on ancestors
 * to decide whether a matching ancestor separates two objects.
 */
package no.zenriro.hvrc.create.util.rules.tags.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.tags.NeoComponent;
import no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.NeoObjectImpl;
import no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.NeoWorldUtils;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class SearchUtils {

    /**
     * Passes the raw counts through, so ALL still arrives as Integer.MAX_VALUE and is turned into
     * a part count in the seven-argument overload.
     */
    public static List<NeoObject> getNeoObjectsMatching(List<SimulationObject> objects, NeoTagSearchData t, NeoWorld world) {
        return world.wrap(getObjectsContainingTags(objects,
                t.requiredTag, t.matchingRequiredTags.count, t.exactMatchForRequired,
                t.optionalTag, t.matchingOptionalTags.count, t.exactMatchForOptional));
    }

    /**
     * The first list must match all its parts exactly; only the second takes a count and mode.
     */
    public static List<SimulationObject> getObjectsContainingTags(List<SimulationObject> objects, String t1, String t2, int t2Count, boolean exactTagsMatch) {
        return getObjectsContainingTags(objects,
                t1, NeoTagSearchData.TagCount.ALL.count, true,
                t2, t2Count, exactTagsMatch);
    }

    public static List<SimulationObject> getObjectsContainingTags(List<SimulationObject> objects,
                                                                  String t1, int t1Count, boolean exactT1Count,
                                                                  String t2, int t2Count, boolean exactT2Count) {
        List<SimulationObject> results = new ArrayList<>();

        //Trim and split in spaces
        String t1Trimmed = t1.trim();
        String t2Trimmed = t2.trim();

        // split(" +") folds runs of spaces, so "a  b" gives [a, b]; an empty string gives a single
        // empty part, which the empty checks below rely on.
        String[] parts1 = t1Trimmed.split(" +");
        String[] parts2 = t2Trimmed.split(" +");

        // A blank tag string counts as empty and passes for every component.
        boolean t1Empty= parts1.length == 1 && parts1[0].equals("");
        boolean t2Empty= parts2.length == 1 && parts2[0].equals("");

        // Resolved once before the loop, so every component is compared against the same count: "a
        // b c" with ALL needs 3 matches.
        if(t1Count == Integer.MAX_VALUE)
            t1Count = parts1.length;
        if(t2Count == Integer.MAX_VALUE)
            t2Count = parts2.length;

        for (SimulationObject o : objects) {
            // Invisible objects are never returned, whatever their tags.
            if (!NeoWorldUtils.isVisible(o)) continue;

            for (NeoComponent nc : o.getComponents(NeoComponent.class)) {
                // Components tagged ignore-tags are skipped; another component on the same object
                // can still match.
                if(nc.hasTag("ignore-tags")) continue;

                // With an empty side the count check is skipped, so that side passes whatever its
                // count and mode.
                boolean t1Result = t1Empty;
                // Exact mode with "a b c" and count 2 passes tags {a, b} but fails {a, b, c}; with
                // count 0 (NONE) it passes only when none of the parts is present.
                if (!t1Result)
                    t1Result = (exactT1Count ?
                            containsExact(nc, parts1, t1Count)
                            : containsGreaterOrEqual(nc, parts1, t1Count));

                boolean t2Result = t2Empty;
                if (!t2Result)
                    t2Result = (exactT2Count ?
                            containsExact(nc, parts2, t2Count)
                            : containsGreaterOrEqual(nc, parts2, t2Count));

                if (t1Result && t2Result) {
                    results.add(o);
                    // One matching component is enough; break keeps the object from being added
                    // twice.
                    break;
                }
            }
        }

        return results;
    }

    public static boolean containsGreaterOrEqual(NeoComponent component, String[] parts, int count){
        return getNumMatches(component, parts) >= count;
    }

    public static boolean containsExact(NeoComponent component, String[] parts, int count){
        return getNumMatches(component, parts) == count;
    }

    /**
     * Repeated parts count each time: "a a" against tags {a} gives 2.
     */
    public static int getNumMatches(NeoComponent component, String[] parts){
        int numMatches = 0;
        for (String t : parts) {
            if (component.hasTag(t))
                numMatches++;
        }

        return numMatches;
    }


    /**
     * Copy of the above spesific for a set of strings
     */
    public static boolean hasTags(String[] t1, String[] t2, int t2Count, boolean exactT2Count, HashSet<String> set){
        // Unlike getObjectsContainingTags, the arrays are taken as already split; the empty check
        // expects the single-empty-part form that splitting "" produces.
        boolean t1Empty = t1.length == 1 && t1[0].equals("");
        boolean t2Empty= t2.length == 1 && t2[0].equals("");

        if(t2Count == Integer.MAX_VALUE)
            t2Count = t2.length;

        // t1 needs at least t1.length matches, so every part must be in the set; with repeats
        // counted, "a a" against {a} gives 2 and passes.
        boolean t1Result = t1Empty || containsGreaterOrEqual(set, t1, t1.length);

        boolean t2Result = t2Empty;
        if (!t2Result)
            t2Result = (exactT2Count ?
                    containsExact(set, t2, t2Count)
                    : containsGreaterOrEqual(set, t2, t2Count));

        return t1Result && t2Result;
    }

    public static boolean containsGreaterOrEqual(HashSet<String> set, String[] parts, int count){
        return getNumMatches(set, parts) >= count;
    }

    public static boolean containsExact(HashSet<String> set, String[] parts, int count){
        return getNumMatches(set, parts) == count;
    }

    public static int getNumMatches(HashSet<String> set, String[] parts){
        int numMatches = 0;
        for (String t : parts) {
            if (set.contains(t))
                numMatches++;
        }

        return numMatches;
    }

    /**
     * Walks no1's ancestors in getAllParents order. Below no2, the scopes differ if a non-ignored
     * ancestor matching t comes before no2. Otherwise they differ if any non-ignored ancestor
     * matches t.
     */
    public static boolean isSameScope(NeoObject no1, NeoObject no2, NeoTagSearchData t){
        // Ancestors are visited in the order getAllParents returns them, and both loops below stop
        // at the first decisive ancestor, so that order matters.
        List<SimulationObject> firstParents = NeoObjectImpl.getAllParents(no1.getSimulationObject());

        if(no1.isChildOf(no2.getSimulationObject())){
            for (SimulationObject parent : firstParents) {
                // no2 is found by reference comparison of the simulation objects, not by tags.
                if(parent.getSimulationObject() == no2.getSimulationObject())
                    return true;
                // The ignore-tags check runs before matches, so an ignored ancestor is never
                // tested against t even if it carries the searched tags.
                if(!NeoObjectImpl.containsTags("ignore-tags", parent) && t.matches(parent.getSimulationObject()))
                    return false;
            }
            return true;
        }else{
            for (SimulationObject parent : firstParents) {
                if(NeoObjectImpl.containsTags("ignore-tags", parent)) continue;

                // t.matches checks every NeoComponent of the ancestor, without the visibility and
                // component-level ignore-tags filtering done in getObjectsContainingTags.
                if(t.matches(parent.getSimulationObject()))
                    return false;
            }

            // Only no1's chain decides; no2's own ancestors are never examined.
            return true;
        }
    }
}
