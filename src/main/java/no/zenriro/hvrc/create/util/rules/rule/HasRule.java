/*
 * Checks, for every object found by the parent tag search, how many of its children match the
 * child tags, and tests that count against a MIN, MAX or EXACT bound. evaluate stores the world,
 * rebuilds the result node and, for each parent, creates one group label visualisation and one
 * result entry. The overall status is GREEN only if every parent passes, RED if any parent fails,
 * and UNKNOWN when no parent is found. Visualisations from the previous run are destroyed at the
 * start of each evaluate and again in destroy.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.beans.PropertyChangeEvent;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSingleSearch;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.GroupTextLabelVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.Pair;

public class HasRule extends Rule {

    /**
     * MIN passes when the child count is at least value, MAX when it is at most value, and EXACT
     * when it equals value.
     */
    public enum CardinalityType {
        MIN,
        MAX,
        EXACT
    }

    /**
     * Set at the start of evaluate and read by getParents and getChildren, so those searches only
     * work after evaluate has stored the world.
     */
    private NeoWorld neoWorld;

    /**
     * Holds the one label visualisation made for each parent in the most recent evaluate, so
     * visibility changes and destroy can reach them all.
     */
    private final VisualisationList visualisations = new VisualisationList();

    public final Property<String> targetTagRequired = addObjectProperty("TargetTagRequired", "");
    public final Property<String> targetTagOptional = addObjectProperty("targetTagOptional", "");    
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetTags =
        addObjectProperty("NumberOfMatchingOptionalTargetTags", NeoTagSearchData.TagCount.ALL);    
    
    public final Property<String> targetChildTagRequired = addObjectProperty("TargetChildTagRequired", "");
    public final Property<String> targetChildTagOptional = addObjectProperty("TargetChildTagOptional", "");    
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetChildTags =
        addObjectProperty("NumberOfMatchingOptionalTargetChildTags", NeoTagSearchData.TagCount.ALL);
    
    public final Property<CardinalityType> cardinalityType = addObjectProperty("HasType", CardinalityType.EXACT);
    /**
     * The bound that isOk compares the child count against.
     */
    public final Property<Integer> value = addObjectProperty("Value", 1);

	public HasRule() {}

    // create the visualisations
    // handles min, max and exact rules
    @Override
    public Status evaluate(NeoWorld world) {
        neoWorld = world;
        
        // cleanup visualisations from the last evaluation
        visualisations.destroy();
        // UNKNOWN is forced before searching, so an early exception leaves no stale GREEN or RED
        // status.
        status.forceSet(Status.UNKNOWN); // now no objects will be visualised

        boolean foundObjects = false;
        boolean passes = true;

        // A fresh node is created on every evaluate, so results from earlier runs are not carried
        // over.
        ruleResultNode = new RuleResultNode(this, world);

        for (NeoObject parent : getParents()) {

            List<NeoObject> children = getChildren(parent);

            // visualise the has in the world
            NeoVisualisation visualisation = addVisualisation(world, parent, children);

            // combine the current result with the overall result
            boolean ruleOk = isOk(children.size());
            // This is an AND over all parents, so one failing parent turns the whole rule RED.
            passes = passes && ruleOk;
            foundObjects = true;

            // create the minimal ruledata
            NeoRuleData data = NeoRuleData.createMinimalRuleData(new Pair<NeoObject, NeoObject>(parent, null));
            // The result message is built from the outcome. For example, with MIN and value 2, a
            // pass reads "Object contains min 2" and a fail reads "Object must contain min 2".
            data.resultVisualisation = visualisation;

            // add the final result of the rule
            addRuleResultComponent(
                ruleOk,
                data,
                "Object " + (ruleOk ? "" : "must ") + "contain" + (ruleOk ? "s " : " ") + cardinalityType.get().toString().toLowerCase() + " " + value.get()
            );
        }
        
        // if we found Objects to evaluate, set the status to the rule result
        // otherwise not known as we found no objects
        status.forceSet(foundObjects ? (passes ? Status.GREEN : Status.RED) : Status.UNKNOWN);

        return status.get();
    }

    private List<NeoObject> getParents() {
        // The final flag is true only when the optional tag count is NONE.
        NeoTagSearchData parentTagData = new NeoTagSearchData(
            targetTagRequired.get(),
            targetTagOptional.get(),
            numMatchingOptionalTargetTags.get(),
            numMatchingOptionalTargetTags.get() == NeoTagSearchData.TagCount.NONE
        );
        NeoTagSingleSearch parentSearch = new NeoTagSingleSearch(parentTagData, neoWorld);
        return parentSearch.search();
    }

    private List<NeoObject> getChildren(NeoObject parent) {
        NeoTagSearchData childTagData = new NeoTagSearchData(
            targetChildTagRequired.get(),
            targetChildTagOptional.get(),
            numMatchingOptionalTargetChildTags.get(),
            numMatchingOptionalTargetChildTags.get() == NeoTagSearchData.TagCount.NONE
        );
        NeoTagSingleSearch childSearch = new NeoTagSingleSearch(childTagData, neoWorld);

        // Only children of this parent are searched, so each parent's count is independent of the
        // others.
        return childSearch.searchForChildren(parent);
    }

    private NeoVisualisation addVisualisation(NeoWorld world, NeoObject parent, List<? extends NeoObject> children) {
        // The label uses the enum name in upper case, for example "EXACT 1", unlike the lower-case
        // result message.
        NeoVisualisation visualisation = new GroupTextLabelVisualisation(
            cardinalityType.get().toString() + " " + value.get(),
            parent,
            children,
            world.getVisualisationBg()
        );

        visualisation.setVisible(visualise.get());
        // This repeats the pass test from evaluate, so the colour of the label always matches the
        // result entry.
        visualisation.setStatus(isOk(children.size()) ? Status.GREEN : Status.RED);

        visualisations.add(visualisation);

        return visualisation;
    }

    private boolean isOk(int num) {
        switch (cardinalityType.get()) {
            case MIN:
                // For example, MIN with value 2 and 3 children gives 3 >= 2, which is true.
                return num >= value.get();
            case MAX:
                return num <= value.get();
            case EXACT:
                return num == value.get();
        }

        return false;
    }

    @Override
    public void destroy() {
        super.destroy();
        visualisations.destroy();
    }

    // react on changes to the properties
    @Override
    protected void ownerPropertyChange (PropertyChangeEvent evt) {
        // Only visualise is handled here. Tag and cardinality changes take effect at the next
        // evaluate.
        if (evt.getSource() == visualise) {
            visualisations.setVisible(visualise.get());
        }
    }
}
