/*
 * Checks whether objects found by a tag search lie inside a manikin's view cone and reports the
 * outcome as a rule status with a result tree. When the data is dirty or empty, evaluate(world)
 * rebuilds the rule data through a tag pair search, manikin rule data infos and a
 * ManikinToObjectsGenerator. It then places each rule data's cone at the manikin eye, classifies
 * the intersection and records a result. For MIN or MAX cardinality, a second pass compares the
 * matching count per key object with the configured value. Property changes set isDirtyData or
 * reset statuses, and the per-evaluation maps are cleared when each evaluation ends.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.rules.result.ManualRuleResultLeafGrouping;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.ViewRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.SearchUtils;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisShare;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ViewConeVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.measure.viewcone.ViewCone;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.vecmath.Point3f;

/**
 * Serves as the rule and as the supplier of its own rule data: createRuleData builds minimal data
 * with a ViewRDComponent, and loadRuleData later attaches a shared view cone visualisation to it.
 */
public class ManikinViewConeRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator
{
    // region Fields
    private final static Logger log = Logger.getLogger(ManikinViewConeRule.class.getName());
    /**
     * Assigned only in evaluate(world), so it stays null until the first evaluation;
     * ownerPropertyChange checks for that null before updating volumes, while getRuleData,
     * calculate and loadRuleData use it directly.
     */
    private NeoWorld neoWorld;
    /** The rule data that this rule will check. */
    private final List<RuleData> ruleDatas = new ArrayList<>();
    /**
     * Set by tag, cardinality, value and manikin property changes and cleared right after the rule
     * data is regenerated; an empty ruleDatas list also counts as dirty.
     */
    private boolean isDirtyData = false;
    /** Handles selecting this rule by picking a manikin. */
    private final ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);
    /**
     * Per key object (index 0 of a rule data), the number of rule datas whose intersection type
     * matched the configured one; filled during one evaluation and emptied by freeResources.
     */
    private final HashMap<NeoObject, Integer> intersectionMap = new HashMap<>();
    /**
     * One result grouping per key object, created only in MIN or MAX mode; the groupings
     * themselves stay attached to the result node after the map is cleared.
     */
    private final HashMap<NeoObject, ManualRuleResultLeafGrouping> ruleResultGroupingMap = new HashMap<>();
    /** The visualisation that will be shared between all of the rule data visualisations. */
    private final NeoVisShare neoVisShare = new NeoVisShare();

    /** {@link NeoTagSearchData} - required tag(s) to match against a target object. */
    public final Property<String> targetTagRequired = addObjectProperty("TargetTagRequired", "");
    /** {@link NeoTagSearchData} - How many of the required tags that need to match against a target object. */
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTargetTags = addObjectProperty("NumberOfMatchingRequiredTargetTags", NeoTagSearchData.TagCount.ALL);
    /** {@link NeoTagSearchData} - optional tag(s) to match against a target object. */
    public final Property<String> targetTagOptional = addObjectProperty("targetTagOptional", "");
    /** {@link NeoTagSearchData} - How many of the optional tags that need to match against the target object. */
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetTags = addObjectProperty("NumberOfMatchingOptionalTargetTags", NeoTagSearchData.TagCount.ALL);
    /** {@link NeoTagSearchData} - Required tag(s) to match against a child of the target object. */
    public final Property<String> targetChildTagRequired = addObjectProperty("TargetChildTagRequired", "");
    /** {@link NeoTagSearchData} - How many of the required tags that need to match against a child of the target object. */
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTargetChildTags = addObjectProperty("NumberOfMatchingRequiredTargetChildTags", NeoTagSearchData.TagCount.ALL);
    /** {@link NeoTagSearchData} - Optional tag(s) to match against a child of the target object. */
    public final Property<String> targetChildTagOptional = addObjectProperty("TargetChildTagOptional", "");
    /** {@link NeoTagSearchData} - How many of the optional tags that need to match against a child of the target object. */
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTargetChildTags = addObjectProperty("NumberOfMatchingOptionalTargetChildTags", NeoTagSearchData.TagCount.ALL);
    /** Which manikin to use. */
    public final Property<ManikinSystem.ManikinId> manikinId = addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);
    /** Which position the manikin needs to be at for it to be used in the rule data. */
    public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition = addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);
    /** The horizontal field of view. */
    public final Property<Integer> horizontalFieldOfView = addObjectProperty("HorizontalFieldOfView", 70);
    /** Extra angle in addition to the horizontal field, up. */
    public final Property<Integer> upperAngle = addObjectProperty("UpperAngle", 30);
    /** Extra angle in addition to the horizontal field, down. */
    public final Property<Integer> lowerAngle = addObjectProperty("LowerAngle", 30);

    /** Defines how many of the same {@link #intersectionType} that needs to intersect the view cone. */
    public final Property<CardinalityType> cardinalityType = addObjectProperty("CardinalityType", CardinalityType.MIN);
    /** Defines if an objects needs to intersect fully or partially or not at all inside the view cone. */
    public final Property<IntersectionType> intersectionType = addObjectProperty("IntersectionType", IntersectionType.FULL);
    /** Defines how many of the same {@link #intersectionType} that needs to intersect the view cone. */
    public final Property<Integer> value = addObjectProperty("Value", 1);
    // endregion
    // region Rule
    @Override
    public Status evaluate(NeoWorld world) {
        // Stored first because getRuleData, calculate and loadRuleData read the world from this
        // field rather than from a parameter.
        this.neoWorld = world;
        status.forceSet(Status.UNKNOWN);
        int numRuleDatas = 0;
        boolean isOk = true;
        // A fresh result node each time discards the previous evaluation's results; groupings and
        // components from this run attach to it.
        ruleResultNode = new RuleResultNode(this, world);
        // When the world cannot run manikin rules, only an error result is added and numRuleDatas
        // stays 0, so the final status is UNKNOWN.
        if (RuleWorldUtils.canRunManikinRule(world)) {
            if (isDataDirty()) {
                getRuleData(ruleDatas);
                isDirtyData = false;
            }
            // Only a 0/1 flag, not a count: any rule data at all allows GREEN or RED.
            numRuleDatas = ruleDatas.size() > 0 ? 1 : 0;
            isOk = evaluate();
        }
        else
            ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
        // For example, with no rule data found the status is UNKNOWN even though isOk is still
        // true; with data, isOk picks GREEN or RED.
        status.forceSet(numRuleDatas != 0 ? (isOk ? Status.GREEN : Status.RED) : Status.UNKNOWN);
        return status.get();
    }

    /**
     * Treating an empty list as dirty means a search that finds nothing is rerun on every
     * evaluation.
     */
    private boolean isDataDirty(){
        return this.isDirtyData || this.ruleDatas.isEmpty();
    }

    /**
     * Without this clear, intersection counts would carry over and grow across evaluations.
     */
    private void freeResources(){
        intersectionMap.clear();
        ruleResultGroupingMap.clear();
    }

    /**
     * The first pass places each cone, checks it and ANDs the per-rule-data results; the second
     * pass, run only for MIN and MAX, replaces that result with the per-object count checks.
     */
    private boolean evaluate(){
        // Calculate all
        boolean result = true;
        for (RuleData ruleData : ruleDatas) {
            calculate(ruleData);
            result &= checkIntersection(ruleData);
        }

        // Add extra min/max intersect group rule
        if (!cardinalityType.get().isAllOrNone()){
            // The per-rule-data result is dropped here, so in MIN or MAX mode the outcome depends
            // only on the counts checked below.
            result = true;
            for (Map.Entry<NeoObject, ManualRuleResultLeafGrouping> entry : ruleResultGroupingMap.entrySet()) {
                NeoObject object = entry.getKey();
                ManualRuleResultLeafGrouping ruleResultGrouping = entry.getValue();
                // A key with no recorded count counts as 0; for example, MIN with value 2 and
                // three matching objects gives 3 >= 2, which is GREEN.
                int totalIntersections = intersectionMap.containsKey(object) ? intersectionMap.get(object) : 0;
                boolean isOK = checkNumberOfIntersections(totalIntersections);
                result &= isOK;
                ruleResultGrouping.setStatus(isOK ? Status.GREEN : Status.RED);
                addRuleResultMessage(ruleResultGrouping, totalIntersections, isOK);
            }
        }

        freeResources();
        return result;
    }

    /**
     * Builds the grouping's display name from the count and the cardinality and intersection
     * settings, adding the required condition only when the check failed.
     */
    private void addRuleResultMessage(ManualRuleResultLeafGrouping ruleResultGrouping, int totalIntersections, boolean isOK){
        StringBuilder displayMsg = new StringBuilder();

        // The plural "s" is added only for counts above 1, so both 0 and 1 read "object".
        displayMsg.append("There are ").append(totalIntersections).append(" object").append(totalIntersections > 1 ? "s" : "").append(" that ");
        // General
        displayMsg.append("are ");
        // Find out if cardinality is enabled
        if (cardinalityType.get() == CardinalityType.NONE || intersectionType.get() == IntersectionType.NONE)
            displayMsg.append("not ");
        displayMsg.append("inside of the view cone.");
        // Add details
        if (!isOK){
            // CardinalityType.toString ends with a space, so MIN, value 2 and FULL on failure
            // append " Minimum 2 are required to intersect fully".
            displayMsg.append(" ");
            displayMsg.append(cardinalityType.get());
            displayMsg.append(value.get());
            displayMsg.append(value.get() > 1 ? " are " : " is ");
            displayMsg.append("required to ");
            // NONE reads as "not intersect", while the other types put the adverb after the verb,
            // as in "intersect partly".
            if (intersectionType.get() == IntersectionType.NONE)
            {
                displayMsg.append(getHumanReadable(intersectionType.get())).append(" intersect");
            }
            else
            {
                displayMsg.append("intersect ").append(getHumanReadable(intersectionType.get()));
            }
        }
        ruleResultGrouping.setDisplayName(displayMsg.toString());
    }
    // endregion
    // region Intersection checker
    private boolean checkIntersection(RuleData ruleData){
        // Tests the second object of the rule data against the cone held in its ViewRDComponent;
        // counting uses the first object as the key.
        IntersectionType type = intersectsViewCone(ruleData.getNeoObjectByIndex(1), ruleData.getRDComponent(ViewRDComponent.class).viewCone);
        boolean isOKIntersectionType = checkIntersectionTypeOk(type);
        // Reading the count first also seeds the key with 0; the count is replaced by the
        // incremented one only when the intersection type matches.
        int numIntersections = getCurrentNumberOfIntersections(ruleData);

        log.log(Level.FINER, "Intersection with: {0}, Type is {1}, isIntersectionTypeOK = {2}, numberOfIntersections = {3}",
                new Object[]{ruleData.getNeoObjectByIndex(1), type, isOKIntersectionType, numIntersections});

        if (isOKIntersectionType){
            // Add intersection for object
            numIntersections = addIntersectionsForRuleData(ruleData);
        }

        // The count used here already includes this rule data if it matched, which is what makes
        // the MAX limit trip on the first object beyond the value.
        boolean isOkAccordingToCardType = checkAccordingToCardType(type, numIntersections);
        log.log(Level.FINER, "isOkAccordingToCardType = {0}", isOkAccordingToCardType);
        addRuleResult(ruleData, type, isOkAccordingToCardType);
        return isOkAccordingToCardType;
    }

    /**
     * Converts the object's extracted geometry into points and lets the cone decide the
     * intersection, always asking with FULL and passing the triangle indices; the coordinate array
     * must hold complete triples, for example 6 floats give 2 points.
     */
    public static IntersectionType intersectsViewCone(NeoObject neoObject, ViewCone viewCone){
        GeometryExtractor ge = RuleWorldUtils.extract(neoObject.getSimulationObject().getTransform().getContentParent());
        float[] verts = ge.getCoords();
        List<Point3f> points = new ArrayList<>();
        for(int i = 0; i < verts.length; i += 3){
            points.add(new Point3f(verts[i], verts[i + 1], verts[i + 2]));
            log.log(Level.FINEST, "({0}, {1}, {2})", new Object[]{verts[i], verts[i + 1], verts[i + 2]});
        }
        return viewCone.intersects(IntersectionType.FULL, points, ge.getIndices());
    }

    /**
     * Maps the configured type to what counts as a match: PARTLY accepts FULL or PARTLY, FULL
     * needs FULL, and NONE needs NONE. For example, with FULL configured, an object found PARTLY
     * inside does not match.
     */
    private boolean checkIntersectionTypeOk(IntersectionType currentIntersectionType){
        switch(intersectionType.get()){
            case PARTLY:
                return currentIntersectionType == IntersectionType.FULL || currentIntersectionType == IntersectionType.PARTLY;
            case FULL:
                return currentIntersectionType == IntersectionType.FULL;
            case NONE:
                return currentIntersectionType == IntersectionType.NONE;
            default:
                return false;
        }
    }

    /**
     * Has a side effect: a key seen for the first time is stored with count 0.
     */
    private int getCurrentNumberOfIntersections(RuleData ruleData){
        NeoObject key = ruleData.getNeoObjectByIndex(0);
        if (!intersectionMap.containsKey(key))
            intersectionMap.put(key, 0);
        return intersectionMap.get(key);
    }

    /**
     * Increments and returns the key's count, for example 2 becomes 3; a missing key starts from
     * 0, so its first call returns 1.
     */
    private int addIntersectionsForRuleData(RuleData ruleData){
        NeoObject key = ruleData.getNeoObjectByIndex(0);

        if (!intersectionMap.containsKey(key))
            intersectionMap.put(key, 0);

        intersectionMap.put(key, intersectionMap.get(key) + 1);
        return intersectionMap.get(key);
    }

    /**
     * Under MAX, an object passes if the running count is within the value or if it does not match
     * at all. With value 1, the first matching object (count 1) passes and the second (count 2)
     * fails. Every other mode just returns the type match.
     */
    private boolean checkAccordingToCardType(IntersectionType intersectionType, int numberOfIntersections){
        boolean isOkAccordingToIntersectionType = checkIntersectionTypeOk(intersectionType);

        switch(cardinalityType.get()) {
            case MAX:
                // Max number of intersections are okay
                return numberOfIntersections <= value.get() || !isOkAccordingToIntersectionType;
            case ALL:
            case MIN:
            case NONE:
            default:
                return isOkAccordingToIntersectionType;
        }
    }

    /**
     * ALL and NONE put one component per rule data directly on the result node; MIN and MAX add a
     * leaf to the grouping of the data's key object.
     */
    private void addRuleResult(RuleData ruleData, IntersectionType intersectionType, boolean isOkAccordingToCardType){
        String displayMessage = getIntersectionMessage(intersectionType);
        if (cardinalityType.get().isAllOrNone()) {
            // NONE cardinality with a non-NONE intersection type inverts the outcome; for example,
            // NONE with FULL makes a fully contained object RED.
            if (cardinalityType.get() == CardinalityType.NONE && this.intersectionType.get() != IntersectionType.NONE)
                isOkAccordingToCardType = !isOkAccordingToCardType;
            ruleData.setStatus(isOkAccordingToCardType ? Status.GREEN : Status.RED);
            addRuleResultComponent(isOkAccordingToCardType, ruleData, displayMessage);
        }
        else {
            ManualRuleResultLeafGrouping leafGrouping = getRuleResultLeafGrouping(ruleData);
            ruleData.setStatus(isOkAccordingToCardType ? Status.GREEN : Status.RED);
            leafGrouping.addRuleResult(new RuleResultLeaf(isOkAccordingToCardType ? Status.GREEN : Status.RED, ruleData, displayMessage));
        }
    }

    /**
     * For example, FULL gives "Is fully inside view cone." and NONE gives "Is not inside view
     * cone.".
     */
    private String getIntersectionMessage(IntersectionType intersectionType){
        StringBuilder sb = new StringBuilder();
        sb.append("Is ");
        sb.append(getHumanReadable(intersectionType));
        sb.append(" inside view cone.");
        return sb.toString();
    }

    /**
     * Any type other than NONE, FULL or PARTLY yields an empty string.
     */
    private String getHumanReadable(IntersectionType intersectionType){
        switch (intersectionType){
            case NONE:
                return "not";
            case FULL:
                return "fully";
            case PARTLY:
                return "partly";
            default:
                return "";
        }
    }

    /**
     * Creates the grouping lazily, names it with key.toString() and attaches it to the current
     * result node only once per key in each evaluation; because the map is cleared afterwards,
     * groupings are rebuilt on every run.
     */
    private ManualRuleResultLeafGrouping getRuleResultLeafGrouping(RuleData ruleData){
        NeoObject key = ruleData.getNeoObjectByIndex(0);
        if (!ruleResultGroupingMap.containsKey(key)) {
            ManualRuleResultLeafGrouping ruleResultGrouping = new ManualRuleResultLeafGrouping(key.toString());
            ruleResultGrouping.key = key;
            ruleResultNode.addRuleResult(ruleResultGrouping);
            ruleResultGroupingMap.put(key, ruleResultGrouping);
        }
        return ruleResultGroupingMap.get(key);
    }

    /**
     * Only MIN and MAX compare the count with the value; for example, MAX with value 1 and 2
     * intersections gives false.
     */
    private boolean checkNumberOfIntersections(int numberOfIntersections){
        switch(cardinalityType.get()){
            case MIN:
                return numberOfIntersections >= value.get();
            case MAX:
                return numberOfIntersections <= value.get();
            case ALL:
            case NONE:
            default:
                return false;
        }
    }
    // endregion
    // region RuleDataGenerator
    private void getRuleData(List<RuleData> ruleDatas) {
        // The old rule data is destroyed before the list is emptied, so its resources are released
        // and not just dropped from the list.
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
        // Find all scopeParent objects that have any of the sought specifiable tags
        NeoTagSearchData targetRequiredSearch = new NeoTagSearchData(
                targetTagRequired.get(),
                numMatchingRequiredTargetTags.get(),
                numMatchingRequiredTargetTags.get() == NeoTagSearchData.TagCount.NONE,
                targetTagOptional.get(),
                numMatchingOptionalTargetTags.get(),
                numMatchingOptionalTargetTags.get() == NeoTagSearchData.TagCount.NONE
        );
        NeoTagSearchData targetChildRequiredSearch = new NeoTagSearchData(
                targetChildTagRequired.get(),
                numMatchingRequiredTargetChildTags.get(),
                numMatchingRequiredTargetChildTags.get() == NeoTagSearchData.TagCount.NONE,
                targetChildTagOptional.get(),
                numMatchingOptionalTargetChildTags.get(),
                numMatchingOptionalTargetChildTags.get() == NeoTagSearchData.TagCount.NONE
        );
        // Pairs the target search with the child search over the stored world, giving the object
        // pairs that the manikin data is built from.
        NeoTagPairSearch pairSearch = new NeoTagPairSearch(targetRequiredSearch, targetChildRequiredSearch, neoWorld);

        List<Pair<NeoObject, NeoObject>> objectPairs = pairSearch.searchForChildren();

        // Generate sub rule data for the manikins
        List<ManikinRuleDataInfo> manikinRuleDataInfos = new ArrayList<>();
        // Turns the object pairs into manikin rule data infos for the selected manikin, passing
        // this rule along with them.
        manikinRuleDataInfos.addAll(ManikinRuleDataInfo.toManikinRuleDatas(objectPairs, manikinId.get(), this));

        // Generate rule data based on the manikin rule data infos
        ManikinRuleDataListGenerator ruleDataListGenerator = new ManikinToObjectsGenerator();
        for (ManikinRuleDataInfo manikinRuleDataInfo : manikinRuleDataInfos) {
            // Each info gets its own evaluator, which captures that info's from object and tests
            // candidates for being in the same scope under the target search.
            manikinRuleDataInfo.manikinPointEvaluator = neoObject -> SearchUtils.isSameScope(neoObject, manikinRuleDataInfo.from, targetRequiredSearch);
            // Generate rule datas
            ruleDatas.addAll(Arrays.asList(ruleDataListGenerator.generateList(manikinRuleDataInfo, manikinPosition.get())));
        }
    }
    // endregion
    // region Calculate
    private void calculate(RuleData ruleData) {
        // Angles are applied before the eye transform is set, and the status is reset so that
        // addRuleResult can later set GREEN or RED; the from visualisation must be a
        // ManikinVisualisation.
        ViewRDComponent rdComponent = ruleData.getRDComponent(ViewRDComponent.class);
        applyAngles(rdComponent);
        // Place the view cone at the manikin's eye
        rdComponent.viewCone.setWorldTransform(
                RuleWorldUtils.getManikinTransform((ManikinVisualisation) ruleData.getFromVisualisation(),
                        ((ManikinVisualisation)ruleData.getFromVisualisation()).getManikinInfo(),
                        RuleWorldUtils.ManikinPoint.EYE,
                        neoWorld).getMatrix4f());
        ruleData.setStatus(Status.UNKNOWN);
    }

    private void applyAngles(ViewRDComponent rdComponent) {
        // The clamp runs after the property values are set, so the cone can hold angles different
        // from the ones in the properties.
        rdComponent.viewCone.setAngles(horizontalFieldOfView.get(), upperAngle.get(), lowerAngle.get());
        ViewConeVisualisation.clampViewConeAngles(rdComponent.viewCone);
    }
    // endregion
    // region Destroy
    @Override
    public void destroy() {
        // Emptying the list makes the next evaluate see empty data and regenerate; the shared
        // visualisation is destroyed as well.
        super.destroy();
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
        neoVisShare.destroy();
    }
    // endregion
    // region Dedicated show/hide visualisations
    public void setAllVisible() {
        // Applies the current visualise property value to every rule data.
        for (RuleData ruleData : ruleDatas)
            setVisible(ruleData, visualise.get());
    }

    public void setVisible(RuleData ruleData, boolean make) {
        ruleData.setVisible(make);
    }
    // endregion
    // region Update visuals
    private void updateVolumes() {
        // Re-applies the angles to each cone and pushes it to its visualisation; the null check
        // skips data whose visualisation loadRuleData has not attached yet.
        for (RuleData ruleData : ruleDatas) {
            ViewRDComponent rdComponent = ruleData.getRDComponent(ViewRDComponent.class);
            applyAngles(rdComponent);
            if (ruleData.getResultVisualisation() != null)
                ((ViewConeVisualisation)ruleData.getResultVisualisation()).setViewCone(rdComponent.viewCone);
        }
    }
    // endregion
    // region Pickable
    @Override
    public boolean handlePick(Pick pick, MouseEvent mouseEvent, NeoWorld world) {
        // Only mouse presses reach the selection handler; for any other event the && stops early
        // and false is returned.
        return mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && manikinRuleSelection.handlePick(pick, world);
    }
    // endregion
    // region RuleDataGeneratorable
    @Override
    public List<RuleData> getPickableVisualisations() {
        // Returns the field itself, so the caller sees the list that regeneration clears and
        // refills.
        return ruleDatas;
    }

    @Override
    public RuleData createRuleData(NeoObject from, NeoObject to) {
        // Registering this rule as the data loader routes loading through loadRuleData, which
        // attaches the view cone visualisation.
        RuleData ruleData = NeoRuleData.createMinimalRuleData(new Pair(from, to));
        ruleData.addRDComponent(ViewRDComponent.class);
        ruleData.setDataLoader(this);
        return ruleData;
    }

    @Override
    public void loadRuleData(RuleData ruleData) {
        // The visualisation comes from the shared neoVisShare, keyed by the manikin's neoObject,
        // and is given this rule data's cone.
        ruleData.setResultVisualisation(neoVisShare.getNeoVis(ViewConeVisualisation.class, ((ManikinVisualisation)ruleData.getFromVisualisation()).neoObject, true, neoWorld));
        ((ViewConeVisualisation)ruleData.getResultVisualisation()).setViewCone(ruleData.getRDComponent(ViewRDComponent.class).viewCone);
    }

    /**
     * Angle changes only refresh volumes and reset statuses; tag, value, intersection and
     * cardinality changes mark the data dirty. Manikin id or position changes destroy everything
     * first. Any of these resets the statuses to UNKNOWN until the next evaluation.
     */
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        boolean checkData = false;
        boolean updateVolumes = false;
        if (evt.getSource() == visualise)
            setAllVisible();
        else if (evt.getSource() == horizontalFieldOfView || evt.getSource() == upperAngle || evt.getSource() == lowerAngle) {
            updateVolumes = true;
            checkData = true;
        }
        else if (evt.getSource() == targetTagRequired ||
                evt.getSource() == numMatchingRequiredTargetTags ||
                evt.getSource() == targetTagOptional ||
                evt.getSource() == numMatchingOptionalTargetTags ||
                evt.getSource() == targetChildTagRequired ||
                evt.getSource() == numMatchingRequiredTargetChildTags ||
                evt.getSource() == targetChildTagOptional ||
                evt.getSource() == numMatchingOptionalTargetChildTags) {
            isDirtyData = true;
            checkData = true;
        }
        else if (evt.getSource() == value || evt.getSource() == intersectionType || evt.getSource() == cardinalityType) {
            isDirtyData = true;
            checkData = true;
        }
        else if (evt.getSource() == manikinId) {
            destroy();
            isDirtyData = true;
            checkData = true;
        }
        else if (evt.getSource() == manikinPosition) {
            destroy();
            isDirtyData = true;
            checkData = true;
        }

        // Skipped before the first evaluation, while neoWorld is still null.
        if (neoWorld != null && updateVolumes)
            updateVolumes();

        if (checkData)
        {
            status.forceSet(Status.UNKNOWN);
            // Rule data colours go back to UNKNOWN so that results from the old settings are not
            // shown as current.
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }
    // endregion
    // region Enums
    public enum CardinalityType{
        MIN,
        MAX,
        ALL,
        NONE;

        public boolean isAllOrNone(){
            return this == ALL || this == NONE;
        }

        @Override
        public String toString() {
            // Each label ends with a space because addRuleResultMessage appends the number right
            // after it.
            String s = "";

            switch (this){
                case ALL:
                    s = "All ";
                    break;
                case MAX:
                    s = "Maximum ";
                    break;
                case MIN:
                    s = "Minimum ";
                    break;
                case NONE:
                    s = "None ";
                    break;
                default:
                    s = "";
            }
            return s;
        }

    }
    // endregion
}
