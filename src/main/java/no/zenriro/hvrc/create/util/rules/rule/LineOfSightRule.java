/*
 * Checks whether pairs of tagged scene objects have a clear line of sight between them. Each
 * evaluate call rebuilds the pair list only when it is empty or a tag property has changed. For
 * every pair it builds a sight line from the first object to the second and wraps it in a
 * visualisation. The pair is green when nothing intersects that line and red otherwise. The
 * overall status is green only when every pair passes, red when any pair fails, and unknown when
 * the search found no pairs.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.LineOfSightVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;

/**
 * Rule class checking for a clear line of sight between pairs of tagged objects.
 *
 */
public class LineOfSightRule extends Rule {

    /**
     * Set on each evaluate call and read by getRuleData and calculate, so those helpers depend on
     * evaluate having run first.
     */
    private NeoWorld neoWorld;//TODO: should not be needed if data is already present
    private final List<RuleData> ruleDatas =new ArrayList<>();
    /**
     * Set by ownerPropertyChange when a tag property changes and cleared once ruleDatas has been
     * rebuilt.
     */
    private boolean isDirtyData=false;

    public final Property<String> target1TagRequired = addObjectProperty("Target1TagRequired", "");
    public final Property<String> target1TagOptional = addObjectProperty("target1TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags = addObjectProperty("NumberOfMatchingOptionalTarget1Tags", NeoTagSearchData.TagCount.ALL);
    public final Property<String> target2TagRequired = addObjectProperty("Target2TagRequired", "");
    public final Property<String> target2TagOptional = addObjectProperty("target2TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags = addObjectProperty("NumberOfMatchingOptionalTarget2Tags", NeoTagSearchData.TagCount.ALL);

    //TODO: What if there is a non-neo visualisation in the scene (manikin)
    @Override
    public Status evaluate(NeoWorld neoWorld) {
        this.neoWorld=neoWorld;
        status.forceSet(Status.UNKNOWN);
        boolean isOK=true;
        boolean hasValidRuleData =false;
        //TODO: Will probably also need to get new ruleData if searchable objects change in the scene.
        if (isDataDirty()) {
            // Refills ruleDatas in place from a fresh tag search; the old entries are destroyed
            // inside getRuleData.
            getRuleData(ruleDatas);
            isDirtyData=false;
        }
        // A new result node on each pass keeps messages from the previous evaluation from piling
        // up.
        ruleResultNode = new RuleResultNode(this, neoWorld);
        for (RuleData ruleData : ruleDatas) {
            // Builds a new sight line and visualisation each pass, so object movement since the
            // last call is picked up.
            calculate(ruleData);
            setVisible(ruleData, visualise.get());
            // Must follow calculate, because the private evaluate casts the result visualisation
            // that calculate has just installed.
            boolean isOKTemp=evaluate(ruleData);
            ruleData.setStatus(isOKTemp ? Status.GREEN : Status.RED);
            isOK &= isOKTemp;
            hasValidRuleData =true;
            addRuleResultComponent(isOKTemp, ruleData, "There is " +(isOKTemp?"":"not ")+"a clear line of sight.");
        }

        // Example: with three pairs where one is blocked the status is RED. With no pairs the loop
        // never runs, so the status is UNKNOWN even though isOK is still true.
        status.forceSet(hasValidRuleData ? (isOK ? Status.GREEN : Status.RED) : Status.UNKNOWN);
        return status.get();
    }

    /**
     * An empty list also counts as dirty, so a world with no matching pairs repeats the search on
     * every evaluate.
     */
    private boolean isDataDirty(){
        return isDirtyData || ruleDatas.isEmpty();
    }

    public void freeResources() {

    }

    private boolean evaluate(RuleData ruleData) {
        // The cast holds because calculate always installs a LineOfSightVisualisation before this
        // is called.
        LineOfSightVisualisation lineOfSightVisualisation = (LineOfSightVisualisation) ruleData.getResultVisualisation();

        return isOK(lineOfSightVisualisation.lineOfSight);
    }

    private boolean isOK(LineOfSight lineOfSight) {
        return !lineOfSight.intersects();
    }

    private void getRuleData(List<RuleData> list) {
        // The old rule data is destroyed before the list is cleared so its visualisations are
        // released rather than just dropped.
        NeoRuleData.destroyAll(list);
        list.clear();
        // The fourth argument is true only when the optional tag count is NONE.
        NeoTagSearchData target1Data = new NeoTagSearchData(target1TagRequired.get(),
                target1TagOptional.get(),
                numMatchingOptionalTarget1Tags.get(),
                numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE);
        NeoTagSearchData target2Data = new NeoTagSearchData(target2TagRequired.get(),
                target2TagOptional.get(),
                numMatchingOptionalTarget2Tags.get(),
                numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE);
        NeoTagPairSearch search = new NeoTagPairSearch(target1Data, target2Data, neoWorld);
        for (Pair<NeoObject, NeoObject> pair : search.search()){
            list.add(createRuleData(pair));
        }
    }

    private RuleData createRuleData(Pair<NeoObject, NeoObject> neoPair){
        RuleData lineOfSightData = NeoRuleData.createMinimalRuleData(neoPair);
        return lineOfSightData;
    }

    private void calculate(RuleData ruleData) {
        Pair<NeoObject, NeoObject> pair = ruleData.getPair();
        // The sight line runs from the pair's first object toward its second, so the order of
        // target1 and target2 matters.
        LineOfSight lineOfSight = pair.getFirst().createLineOfSight(pair.getSecond());
        ruleData.setResultVisualisation(createLineOfSightVisualisation(neoWorld, lineOfSight));
        Vec3 start = lineOfSight.eyePosWorld;
        Vec3 destination = lineOfSight.toPos;

        // The visualisation spans from the first object's eye position to the target position.
        ruleData.getResultVisualisation().setLocation(start, destination);
        // Stays UNKNOWN until the caller's evaluate step sets it to GREEN or RED.
        ruleData.setStatus(Status.UNKNOWN);
        setVisible(ruleData, visualise.get());
    }

    private NeoVisualisation createLineOfSightVisualisation(NeoWorld neoWorld, LineOfSight lineOfSight) {
        return new LineOfSightVisualisation(lineOfSight, neoWorld.getVisualisationBg());
    }

    public void setAllVisible() {
        for( RuleData ruleData : ruleDatas){
           setVisible(ruleData, visualise.get());
        }
    }

    public void setVisible(RuleData ruleData, boolean val) {
        ruleData.setVisible(val);
    }

    @Override
    public void destroy() {
        super.destroy();
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
    }

    /**
     * A tag property change only marks the data dirty, so the search runs on the next evaluate. A
     * change to visualise only toggles visibility and does not touch the statuses.
     */
    protected void ownerPropertyChange(PropertyChangeEvent event) {
        boolean resetData = false;
        if (event.getSource() == visualise) {
            setAllVisible();
        } else if (event.getSource() == target1TagRequired
                || event.getSource() == target1TagOptional
                || event.getSource() == numMatchingOptionalTarget1Tags
                || event.getSource() == target2TagRequired
                || event.getSource() == target2TagOptional
                || event.getSource() == numMatchingOptionalTarget2Tags) {
            resetData = true;
            isDirtyData=true;
        }

        if (resetData) {
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }
}
