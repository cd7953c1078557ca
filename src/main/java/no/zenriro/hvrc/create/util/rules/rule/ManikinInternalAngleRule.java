/*
 * Checks, for each parent/child object pair found by tag search in a world, that the viewing
 * angles from a manikin to the target fall inside a configured range of degrees. evaluate rebuilds
 * the cached entry list only when it is empty or flagged dirty. It then computes each entry's
 * angles, applies visibility, compares them with the bounds and records a green or red status with
 * result text. createRuleData registers this rule as each entry's data loader, and loadRuleData
 * builds that entry's visualisations. ownerPropertyChange ties property edits to the cache: tag
 * edits mark it for reload, while manikin edits destroy it first.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.AngleRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.SearchUtils;
import no.zenriro.hvrc.create.util.viewer.calc.AngleResult;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.AngleVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

public class ManikinInternalAngleRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator {
    /**
     * Set at the start of each evaluate; getRuleData, calculate and loadRuleData read it, so they
     * depend on evaluate having run first.
     */
    private NeoWorld neoWorld;
    /**
     * Cached entries reused across evaluations; the list itself is final and is only cleared and
     * refilled in place.
     */
    private final List<RuleData> ruleDatas = new ArrayList<>();
    /**
     * Set by ownerPropertyChange when a search or manikin property changes; cleared after the next
     * rebuild.
     */
    private boolean isDirtyData = false;

    final private ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);

    public final Property<String> targetTagRequired = addObjectProperty("TargetTagRequired", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTargetTags = addObjectProperty("NumberOfMatchingRequiredTargetTags", NeoTagSearchData.TagCount.ALL);

    public final Property<String> targetTagOptional = addObjectProperty("targetTagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetTags = addObjectProperty("NumberOfMatchingOptionalTargetTags", NeoTagSearchData.TagCount.ALL);

    public final Property<String> targetChildTagRequired = addObjectProperty("TargetChildTagRequired", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTargetChildTags = addObjectProperty("NumberOfMatchingRequiredTargetChildTags", NeoTagSearchData.TagCount.ALL);

    public final Property<String> targetChildTagOptional = addObjectProperty("TargetChildTagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetChildTags = addObjectProperty("NumberOfMatchingOptionalTargetChildTags", NeoTagSearchData.TagCount.ALL);

    public final Property<ManikinSystem.ManikinId> manikinId = addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);
    public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition = addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);

    /**
     * Inclusive bounds in whole degrees; with both defaulting to 1, only an angle whose trimmed
     * text parses to 1 passes until they are edited.
     */
    public final Property<Integer> minInternalAngle = addObjectProperty("MinInternalAngle", 1);
    public final Property<Integer> maxInternalAngle = addObjectProperty("MaxInternalAngle", 1);

    @Override
    public Rule.Status evaluate(NeoWorld neoWorld) {
        //reset status and visibility
        this.neoWorld = neoWorld;
        // Visibility is reset here; the loop below applies the current visualise value to each
        // entry.
        visualise.forceSet(false);
        status.forceSet(Status.UNKNOWN);
        boolean atLeastOneRuleData = false;
        boolean allPassed = true;
        ruleResultNode = new RuleResultNode(this, neoWorld);

        // When manikin rules can't run, an error result is added and no entry is counted, so the
        // status ends as UNKNOWN.
        if (RuleWorldUtils.canRunManikinRule(neoWorld)) {
            // An empty list also counts as dirty, so a search that finds nothing is repeated on
            // every evaluation.
            if (isDataDirty()) {
                getRuleData(ruleDatas);
                isDirtyData = false;
            }
            for (RuleData ruleData : ruleDatas) {
                calculate(ruleData);
                setVisible(ruleData, visualise.get());
                boolean ruleDataPassed = evaluate(ruleData);
                ruleData.setStatus(ruleDataPassed ? Status.GREEN : Status.RED);
                allPassed &= ruleDataPassed;
                atLeastOneRuleData = true;
            }
        } else {
            ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
        }
        // For example, three entries with one failing give RED, three passing give GREEN, and zero
        // entries give UNKNOWN.
        status.forceSet(atLeastOneRuleData ? (allPassed ? Status.GREEN : Status.RED) : Status.UNKNOWN);
        freeResources();
        return status.get();
    }

    private boolean isDataDirty() {
        return isDirtyData || ruleDatas.isEmpty();
    }

    private void freeResources() {
        // nothing to destroy here
    }

    /**
     * Each angle is converted from radians to degrees and trimmed to text, then parsed back, so
     * the bounds are compared with the same value shown in the message; e.g. trimmed text "28.6"
     * with range [10, 30] is green.
     */
    private boolean evaluate(RuleData ruleData) {
        boolean isOK = true;
        float minInternalAngle = this.minInternalAngle.get();
        float maxInternalAngle = this.maxInternalAngle.get();
        StringBuilder tmpResultText = new StringBuilder();
        List<AngleRDComponent> angleComponents = ruleData.getRDComponents(AngleRDComponent.class);
        for (int i = 0; i < angleComponents.size(); i++) {
            AngleRDComponent rdComponent  = angleComponents.get(i);
            String angleInDegTrimmed = RuleWorldUtils.getAngleInDegreesTrimmed((float) Math.toDegrees(rdComponent.angleResult.getAngle()));
            boolean isOKRDComponent = Float.parseFloat(angleInDegTrimmed) >= minInternalAngle &&
                    Float.parseFloat(angleInDegTrimmed) <= maxInternalAngle;
            rdComponent.status = isOKRDComponent ? Status.GREEN : Status.RED;
            isOK &= isOKRDComponent;
            // Labels depend on position: index 0 is Vertical, 1 is Horizontal and any later one is
            // Internal; createRuleData adds two components, so normally only the first two labels
            // appear.
            tmpResultText.append( i == 0 ? "Vertical" : (i == 1  ? "Horizontal" : "Internal") ).append(" view angle is ").append(angleInDegTrimmed).append("', this is ");
            if (!isOKRDComponent) tmpResultText.append("NOT ");
            tmpResultText.append("ok. ");
        }
        // The range sentence is appended only when at least one angle fails.
        if (!isOK) {
            tmpResultText.append("The viewing angles must be in the range [").append(minInternalAngle).append(", ").append(maxInternalAngle).append("].");
        }
        addRuleResultComponent(isOK,ruleData,tmpResultText.toString());
        return isOK;
    }

    /**
     * Old entries are destroyed before the list is cleared, so their resources are released before
     * replacements are generated.
     */
    private void getRuleData(List<RuleData> ruleData) {
        NeoRuleData.destroyAll(ruleData);
        ruleData.clear();
        // The third and sixth arguments are true exactly when the matching count is NONE.
        NeoTagSearchData neoTagSearchDataParent = new NeoTagSearchData(targetTagRequired.get(), numMatchingRequiredTargetTags.get(),
                numMatchingRequiredTargetTags.get() == NeoTagSearchData.TagCount.NONE, targetTagOptional.get(), numMatchingOptionalTargetTags.get(), numMatchingOptionalTargetTags.get() == NeoTagSearchData.TagCount.NONE);
        NeoTagSearchData neoTagSearchDataChild = new NeoTagSearchData(targetChildTagRequired.get(), numMatchingRequiredTargetChildTags.get(),
                numMatchingRequiredTargetChildTags.get() == NeoTagSearchData.TagCount.NONE, targetChildTagOptional.get(), numMatchingOptionalTargetChildTags.get(), numMatchingOptionalTargetChildTags.get() == NeoTagSearchData.TagCount.NONE);
        // Each pair has the parent-side match as first and the child-side match as second.
        List<Pair<NeoObject,NeoObject>> fromToList = new NeoTagPairSearch(neoTagSearchDataParent, neoTagSearchDataChild,neoWorld).searchForChildren();

        List<ManikinRuleDataInfo> manikinRuleDatas = new ArrayList<>();
        manikinRuleDatas.addAll(ManikinRuleDataInfo.toManikinRuleDatas(fromToList, manikinId.get(), this));
        ManikinRuleDataListGenerator ruleDataGenerator = new ManikinToObjectsGenerator();
        for (ManikinRuleDataInfo manikinRuleData : manikinRuleDatas) {
            // The lambda captures the loop variable, so each info limits manikin points to the
            // scope of its own from object under the parent search data.
            manikinRuleData.manikinPointEvaluator = (o) -> SearchUtils.isSameScope(o, manikinRuleData.from, neoTagSearchDataParent);
            // The generator may expand one info into several entries, depending on the manikin
            // position.
            ruleData.addAll(Arrays.asList(ruleDataGenerator.generateList(manikinRuleData, manikinPosition.get())));
        }
    }

    /**
     * The cast requires each entry's from visualisation to be a ManikinVisualisation; the object
     * at index 1 is the target the angles are measured to.
     */
    private void calculate(RuleData ruleData) {
        Pair<AngleResult, AngleResult> angleResui = RuleWorldUtils.calculateInternalAngles(
                (ManikinVisualisation) ruleData.getFromVisualisation(),
                ((ManikinVisualisation) ruleData.getFromVisualisation()).getManikinInfo(),
                ruleData.getNeoObjectByIndex(1), neoWorld);
        List<AngleRDComponent> angleComponents = ruleData.getRDComponents(AngleRDComponent.class);
        // Only the first two components are filled; with fewer than two, the stored angles are
        // left unchanged.
        if (angleComponents.size() >= 2) {
            angleComponents.get(0).angleResult.set(angleResui.getFirst());
            angleComponents.get(1).angleResult.set(angleResui.getSecond());
        }
        // Reset here so the status is set only by the evaluation that follows.
        ruleData.setStatus(Status.UNKNOWN);
    }


    @Override
    public void destroy() {
        super.destroy();
        // Leaves the cache empty, so the next evaluate regenerates it.
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
    }

    public void setAllVisible() {
        for (RuleData objectPair : ruleDatas) {
            setVisible(objectPair, visualise.get());
        }
    }

    public void setVisible(RuleData ruleData, boolean newVisible) {
        ruleData.setVisible(newVisible);
    }

    /**
     * Only mouse presses reach the selection; other events short-circuit to false without
     * consulting it.
     */
    @Override
    public boolean handlePick(Pick pick, MouseEvent mouseEvent, NeoWorld world) {
        return mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && manikinRuleSelection.handlePick(pick, world);
    }

    @Override
    public List<RuleData> getPickableVisualisations() {
        // Returns the cached list itself, so callers see later rebuilds and clears.
        return ruleDatas;
    }

    @Override
    public RuleData createRuleData(NeoObject fromObject, NeoObject toObject) {
        RuleData ruleData = NeoRuleData.createMinimalRuleData(new Pair<>(fromObject, toObject));
        // Two angle components, matching the indices 0 and 1 that calculate fills.
        ruleData.addRDComponent(AngleRDComponent.class);
        ruleData.addRDComponent(AngleRDComponent.class);
        ruleData.setDataLoader(this);
        return ruleData;
    }

    /**
     * Builds one angle visualisation per component, coloured by that component's status, plus a
     * line between P1 and P2 of the first angle, which is green only when every component is
     * green. It needs at least one component, because of get(0).
     */
    @Override
    public void loadRuleData(RuleData ruleData) {
        List<NeoVisualisation> visualisations = new ArrayList<>();
        boolean allGreen = true;
        List<AngleRDComponent> angleComponents = ruleData.getRDComponents(AngleRDComponent.class);
        for (AngleRDComponent rdComponent : angleComponents) {
            AngleResult angleResult = rdComponent.angleResult;
            Status status = rdComponent.status;
            AngleVisualisation visualisation = new AngleVisualisation(angleResult, neoWorld.getVisualisationBg(), AngleVisualisation.TextPlacement.P2_TO_P3, true, false, false);
            visualisation.setStatus(status);
            visualisations.add(visualisation);
            allGreen &= status == Status.GREEN;
        }
        AngleResult angleResult = angleComponents.get(0).angleResult;
        DistanceVisualisation distVisualisation = new DistanceVisualisation(new DistanceResult(angleResult.getP1(), angleResult.getP2()), neoWorld.getVisualisationBg());
        distVisualisation.showOnlyDistance(true);
        distVisualisation.setRadius(0.005f);
        distVisualisation.setStatus(allGreen ? Status.GREEN : Status.RED);
        visualisations.add(distVisualisation);

        // Wrapped in one compound so the entry holds a single result visualisation;
        // setConsumeStatus lets the parts keep their own colours.
        CompoundVisualisation visualisation = new CompoundVisualisation(neoWorld.getVisualisationBg(), visualisations.toArray(new NeoVisualisation[visualisations.size()]));
        visualisation.setConsumeStatus(true);
        ruleData.setResultVisualisation(visualisation);
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        boolean dirtyAll = false;
        // Toggling visualise only changes visibility and doesn't invalidate any data or status.
        if (evt.getSource() == visualise) {
            setAllVisible();
        } else if ((evt.getSource() == minInternalAngle) || (evt.getSource() == maxInternalAngle)) {
            dirtyAll = true;
        }
        if (evt.getSource() == targetTagRequired || evt.getSource() == numMatchingRequiredTargetTags || evt.getSource() == targetTagOptional  ||
                evt.getSource() == numMatchingOptionalTargetTags || evt.getSource() == targetChildTagRequired || evt.getSource() == numMatchingRequiredTargetChildTags ||
                evt.getSource() == targetChildTagOptional  || evt.getSource() == numMatchingOptionalTargetChildTags) {
            isDirtyData = true; // needs a reload of ruleData when evaluating
            dirtyAll = true;
        } else if (evt.getSource() == manikinId) {
            // Manikin changes destroy the existing entries first, because entries are generated
            // for a specific manikin.
            destroy();
            isDirtyData = true;
            dirtyAll = true;
        } else if (evt.getSource() == manikinPosition) {
            destroy();
            isDirtyData = true;
            dirtyAll = true;
        }

        // Resets the rule and all entries to UNKNOWN until the next evaluate; after a destroy, the
        // list is already empty here.
        if (dirtyAll) {
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }
}
