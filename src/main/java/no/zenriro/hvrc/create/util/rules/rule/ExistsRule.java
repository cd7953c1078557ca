/*
 * Counts the objects in a NeoWorld that match a tag search and checks the count against a minimum,
 * a maximum or an exact value. Each evaluate destroys the previous label, searches again and adds
 * one group label over the found objects. It then records a single result whose rule data pairs
 * the world's first simulation object with null. Property changes other than visualise need no
 * handling, because every evaluation reads the properties afresh.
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

public class ExistsRule extends Rule {

    private NeoWorld neoWorld;

    /**
     * Holds the label from the last evaluate; it is destroyed at the start of the next one and in
     * destroy.
     */
    private final VisualisationList visualisations = new VisualisationList();

    public final Property<String> targetTagRequired      = addObjectProperty("TargetTagRequired", "");
    public final Property<String> targetTagOptional      = addObjectProperty("targetTagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetTags = addObjectProperty("NumberOfMatchingOptionalTargetTags", NeoTagSearchData.TagCount.ALL);
    /**
     * Compared with value in isOk; its name also appears in the label and the message.
     */
    public final Property<CardinalityType> cardinalityType  = addObjectProperty("HasType", CardinalityType.EXACT);
    public final Property<Integer>       value               = addObjectProperty("Value", 1);

    public ExistsRule() {
    }


    @Override
    public Status evaluate(NeoWorld neoWorld)
    {
        this.neoWorld = neoWorld;
        // Old labels are destroyed first, so only the current evaluation's label remains.
        visualisations.destroy();
        status.forceSet(Status.UNKNOWN);

        ruleResultNode = new RuleResultNode(this, neoWorld);

        List<NeoObject> objs = searchForObjs();
        NeoVisualisation visualisation = addVisualisation(neoWorld, objs);

        boolean ok = isOk(objs.size());

        status.forceSet(ok ? Status.GREEN : Status.RED);

        // Requires at least one simulation object in the world; get(0) throws when the list is
        // empty.
        NeoRuleData data = NeoRuleData.createMinimalRuleData(new Pair<>(neoWorld.wrap(neoWorld.getWorld().getAllSimulationObjects().get(0)), null));
        data.resultVisualisation = visualisation;

        String message = "";
        if (!ok) {
            message += "Must contain ";
        } else {
            message += "Contains ";
        }
        // Example: EXACT with value 1 and two objects found gives "Must contain exact 1".
        message += cardinalityType.get().toString().toLowerCase() + " " + value.get();

        addRuleResultComponent(ok, data, message);

        return status.get();
    }

    private List<NeoObject> searchForObjs() {
        NeoTagSearchData searchData = new NeoTagSearchData(targetTagRequired.get(), targetTagOptional.get(), numMatchingOptionalTargetTags.get(), numMatchingOptionalTargetTags.get() == NeoTagSearchData.TagCount.NONE);
        return new NeoTagSingleSearch(searchData, neoWorld).search();
    }

    /**
     * Bounds are inclusive. Example with value 3 and 2 objects found: MIN fails, MAX passes and
     * EXACT fails.
     */
    private boolean isOk(int numFound) {
        switch(cardinalityType.get()) {
            case MIN:
                return numFound >= value.get();
            case MAX:
                return numFound <= value.get();
            case EXACT:
                return numFound == value.get();

        }
        return false;
    }

    private NeoVisualisation addVisualisation(NeoWorld neoWorld, List<? extends NeoObject> objsFound)
    {
        // The label uses the enum name unchanged, for example "EXACT 1", while the result message
        // lowercases it.
        String description = "" + cardinalityType.get().toString() + ' ' + value.get();
        NeoVisualisation textLabelVis = new GroupTextLabelVisualisation(description, null, objsFound, neoWorld.getVisualisationBg());
        textLabelVis.setVisible(visualise.get());
        // Calls isOk again with the same count, so the label colour matches the rule status.
        textLabelVis.setStatus(isOk(objsFound.size()) ? Status.GREEN : Status.RED);
        visualisations.add(textLabelVis);
        return textLabelVis;
    }

    @Override
    public void destroy() {
        super.destroy();
        visualisations.destroy();
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt)
    {
        // Only visibility needs handling right away; the other properties are read again on the
        // next evaluate.
        if (evt.getSource() == visualise) {
            visualisations.setVisible(visualise.get());
        }
    }

    public static enum CardinalityType {
        MIN, MAX, EXACT
    }
}
