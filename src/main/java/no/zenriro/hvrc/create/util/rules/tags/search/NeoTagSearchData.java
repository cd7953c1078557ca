/*
 * Describes one tag search made of a required and an optional list of space-separated tags, each
 * with a TagCount threshold and a flag choosing exact or at-least counting. matches checks the
 * NeoComponents of a simulation object one by one and succeeds when a single component meets both
 * lists, an empty list counting as met. equals and hashCode ignore tag case, which lets
 * NeoTagPairSearch detect identical criteria.
 */
package no.zenriro.hvrc.create.util.rules.tags.search;

import java.util.Locale;

import no.zenriro.hvrc.create.util.rules.tags.NeoComponent;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class NeoTagSearchData {
    /**
     * Get items with a given primary tag - if empty we do not search for primary.
     * Leave empty to only search for the optional tag
     * 			Examples:
     * 				"primary1"
     * 				"primary1 primary2"
     *              ""
     */
    public final String requiredTag;
    public final TagCount matchingRequiredTags;
    public final boolean exactMatchForRequired; //If the number of matching required tags has to equal the count exactly

    /**
     * The secondary tag - if empty we do not search for secondary.
     * 			Examples:
     * 				"secondary1"
     * 				"secondary1 secondary2"
     *          	""
     */
    public final String optionalTag;
    public final TagCount matchingOptionalTags;
    public final boolean exactMatchForOptional; //If the number of matching optional tags has to equal the count exactly

    /**
     * Fixes the required criterion to TagCount.ALL with exact counting; only the optional
     * criterion is configurable.
     */
    public NeoTagSearchData(String requiredTag,
                            String secondaryTag, TagCount matchingSecondaryTags, boolean exactMatchForSecondaryTags) {

        this.requiredTag = requiredTag;
        this.matchingRequiredTags = TagCount.ALL;
        this.exactMatchForRequired = true;

        this.optionalTag = secondaryTag;
        this.matchingOptionalTags = matchingSecondaryTags;
        this.exactMatchForOptional = exactMatchForSecondaryTags;
    }

    public NeoTagSearchData(String requiredTag, TagCount matchingRequiredTags, boolean exactMatchForRequiredTags,
                            String secondaryTag, TagCount matchingSecondaryTags, boolean exactMatchForSecondaryTags) {
        this.requiredTag = requiredTag;
        this.matchingRequiredTags = matchingRequiredTags;
        this.exactMatchForRequired = exactMatchForRequiredTags;

        this.optionalTag = secondaryTag;
        this.matchingOptionalTags = matchingSecondaryTags;
        this.exactMatchForOptional = exactMatchForSecondaryTags;
    }

    public boolean isTagsEmpty() {
        // Compares the raw strings, so whitespace-only tags count as non-empty here even though
        // matches treats them as empty after trimming.
        return requiredTag.equalsIgnoreCase("") && optionalTag.equalsIgnoreCase("");
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof NeoTagSearchData)) {
            return false;
        }
        // TagCounts are compared by their count value and tag text case-insensitively, so criteria
        // using "Door" and "door" are equal.
        return requiredTag.equalsIgnoreCase(((NeoTagSearchData) o).requiredTag)
                && matchingRequiredTags.count == ((NeoTagSearchData) o).matchingRequiredTags.count
                && exactMatchForRequired == ((NeoTagSearchData) o).exactMatchForRequired

                && optionalTag.equalsIgnoreCase(((NeoTagSearchData) o).optionalTag)
                && matchingOptionalTags.count == ((NeoTagSearchData) o).matchingOptionalTags.count
                && exactMatchForOptional == ((NeoTagSearchData) o).exactMatchForOptional;
    }

    @Override
    public int hashCode() {
        // Tag text is lowercased with Locale.ROOT before hashing, so criteria that differ only in
        // ASCII letter case get the same hash, as equals treats them as equal.
        return requiredTag.toLowerCase(Locale.ROOT).hashCode() + matchingRequiredTags.hashCode() + (exactMatchForRequired ? 0 : 1)
                + optionalTag.toLowerCase(Locale.ROOT).hashCode() + matchingOptionalTags.hashCode() + (exactMatchForOptional ? 0 : 1);
    }

    public static NeoTagSearchData getEmpty() {
        // Both tag strings are empty, so matches accepts any object carrying at least one
        // NeoComponent.
        return new NeoTagSearchData("", "", TagCount.ALL, true);
    }

    public boolean matches(NeoObject object) {
        return matches(object.getSimulationObject());
    }

    public boolean matches(SimulationObject simulationObject) {
        // Splits on runs of spaces: "door  wall" gives {"door", "wall"}, while an empty or blank
        // string gives a single empty element, detected below.
        String[] parts1 = requiredTag.trim().split(" +");
        String[] parts2 = optionalTag.trim().split(" +");

        boolean t1Empty = parts1.length == 1 && parts1[0].equals("");
        boolean t2Empty = parts2.length == 1 && parts2[0].equals("");

        int requiredCount = matchingRequiredTags.count;
        int optionalCount = matchingOptionalTags.count;

        // ALL is stored as Integer.MAX_VALUE and resolved to the list length here, e.g. "a b c"
        // with ALL needs a count of 3.
        if (requiredCount == Integer.MAX_VALUE)
            requiredCount = parts1.length;
        if (optionalCount == Integer.MAX_VALUE)
            optionalCount = parts2.length;

        //This should be the same as searching for tags
        for (NeoComponent nc : simulationObject.getComponents(NeoComponent.class)) {
            // Both conditions must hold for the same component; tags spread across two
            // NeoComponents do not combine.
            boolean requiredConditionMet = t1Empty;
            if (!requiredConditionMet)
                requiredConditionMet = (exactMatchForRequired ?
                        SearchUtils.containsExact(nc, parts1, requiredCount)
                        : SearchUtils.containsGreaterOrEqual(nc, parts1, requiredCount));

            boolean optionalConditionMet = t2Empty;
            if (!optionalConditionMet)
                optionalConditionMet = (exactMatchForOptional ?
                        SearchUtils.containsExact(nc, parts2, optionalCount)
                        : SearchUtils.containsGreaterOrEqual(nc, parts2, optionalCount));


            if (requiredConditionMet && optionalConditionMet) {
                return true;
            }
        }

        // Also reached when the object has no NeoComponent, even if both tag lists are empty.
        return false;
    }

    /**
     * Thresholds for how many listed tags must match; the ALL sentinel is replaced by the list
     * length in matches.
     */
    public enum TagCount {
        NONE       (0),
        ONE_OR_MORE(1),
        TWO_OR_MORE(2),
        THREE_OR_MORE(3),
        FOUR_OR_MORE (4),
        FIVE_OR_MORE (5),
        ALL         (Integer.MAX_VALUE);

        public final int count;

        TagCount(int count){
            this.count = count;
        }
    }
}
