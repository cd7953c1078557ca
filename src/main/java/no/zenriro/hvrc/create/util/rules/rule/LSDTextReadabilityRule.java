/*
 * Checks whether text on large-screen-display shapes can be read from manikin eye positions, by
 * comparing eye-to-text distance against viewing-distance limits derived from text height and
 * minutes-of-arc settings. evaluate rebuilds the cached ruleDatas list only when it is empty or
 * marked dirty: a tag-pair search feeds a manikin generator, and each generated entry is copied
 * once per matching LSD shape. Each cached entry then has its distance calculated and judged, and
 * its result is filed under a grouping per first pair object. isDirtyData is set by
 * ownerPropertyChange. The two grouping maps live only for the span of one evaluate call.
 * Visualisations for each minimal RuleData are built by loadRuleData, because this rule registers
 * itself as their data loader.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.util.measure.textheight.TextHeight;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.rules.PickableRuleDataVisualisations;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.rules.result.ManualRuleResultLeafGrouping;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.LSDShapeRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.LSDShapeVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point2f;

/**
 * Tests that text in LSDs is readable from the manikin positions.
 */
public class LSDTextReadabilityRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator {
    /**
     * Replaced at the start of every evaluate call; getRuleData, calculate and loadRuleData read
     * it from here rather than taking it as a parameter.
     */
    private NeoWorld neoWorld;
    /**
     * One entry per generated manikin rule data and matching LSD shape, kept across evaluations
     * and handed out live for picking.
     */
    private final List<RuleData> ruleDatas = new ArrayList<>();
    private boolean isDirtyData = false;
    /**
     * Per-run map from a pair's first object to its result grouping; emptied by freeResources at
     * the end of each evaluate.
     */
    private final HashMap<NeoObject, ManualRuleResultLeafGrouping> ruleResultGroupingMap = new HashMap<>();
    /**
     * Running AND of all leaf results in each grouping, seeded with true when the grouping is
     * created.
     */
    private final HashMap<ManualRuleResultLeafGrouping, Boolean> resultMap = new HashMap<>();
    private final ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);

    /**
     * Tag filters for the first member of each pair found by NeoTagPairSearch; these first members
     * are where manikins are placed.
     */
    public final Property<String> target1TagRequired = addObjectProperty("Target1TagRequired", "sit-downconsole");
    public final Property<String> target1TagOptional = addObjectProperty("Target1TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags = addObjectProperty("NumberOfMatchingOptionalTarget1Tags", NeoTagSearchData.TagCount.ALL);
    /**
     * Tag filters for the second member; only second members whose simulation object carries an
     * LSDComponent produce rule data.
     */
    public final Property<String> target2TagRequired = addObjectProperty("Target2TagRequired", "largeScreenDisplay");
    public final Property<String> target2TagOptional = addObjectProperty("Target2TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags = addObjectProperty("NumberOfMatchingOptionalTarget2Tags", NeoTagSearchData.TagCount.ALL);
    public final Property<ManikinSystem.ManikinId> manikinId = addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);
    public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition = addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
    /**
     * Angular text-height limits; the minimum yields minAcceptableDistance1 and the maximum yields
     * minAcceptableDistance2 in evaluate.
     */
    public final Property<Float> minimumMinutesOfArc = addObjectProperty("MinMinutesOfArc", 16f);
    public final Property<Float> maximumMinutesOfArc = addObjectProperty("MaxMinutesOfArc", 45f);
    /**
     * Chooses which of the two derived distances evaluate checks, or both for IN_RANGE.
     */
    public final Property<CardinalityType> cardinalityType = addObjectProperty("CardinalityType", CardinalityType.MIN_LOWEST_MINUTES_OF_ARC);
    /**
     * LSD tag filters passed to LSDLineOfSightRule.buildLSDMap to select which shapes on each
     * display are checked.
     */
    public final Property<String> lsdTagRequired = addObjectProperty("LSDTagRequired", "");
    public final Property<String> lsdTagOptional = addObjectProperty("LSDTagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalLSDTags = addObjectProperty("NumberOfMatchingOptionalLSDTags", NeoTagSearchData.TagCount.ALL);

    @Override
    public Status evaluate(NeoWorld neoWorld) {
        this.neoWorld = neoWorld;
        // Status is forced to UNKNOWN up front, so a run that ends early still leaves no stale
        // colour.
        status.forceSet(Status.UNKNOWN);
        boolean allOK = true;
        boolean isAnyResult = false;

        // A fresh result node each run drops all results from earlier evaluations.
        ruleResultNode = new RuleResultNode(this, this.neoWorld);
        ruleResultNode.setHideGroupVisibility(true);

        // Quit immediately if no manikin supported
        if (RuleWorldUtils.canRunManikinRule(this.neoWorld)) {
            // An empty list also counts as dirty, so a search that finds nothing is repeated on
            // every evaluate.
            if (isDataDirty()) {
                getRuleData(ruleDatas);
                isDirtyData = false;
            }

            for (RuleData ruleData : ruleDatas) {
                // calculate must run before evaluate, because evaluate reads the distance that
                // calculate stores.
                calculate(ruleData);
                setVisible(ruleData, visualise.get());
                boolean isOK = evaluate(ruleData);

                // Overwrites the UNKNOWN status that calculate set moments earlier.
                ruleData.setStatus(isOK ? Status.GREEN : Status.RED);

                isAnyResult = true;
                allOK &= isOK;
            }

            // Set ManualRuleResult result
            for (Map.Entry<NeoObject, ManualRuleResultLeafGrouping> e : ruleResultGroupingMap.entrySet()) {
                ManualRuleResultLeafGrouping item = e.getValue();
                // A grouping turns red if any single leaf in it failed, since resultMap holds the
                // AND of all its leaves.
                item.setStatus(resultMap.get(item) ? Status.GREEN : Status.RED);
            }
        }
        else {
            // No rule data is processed here, so isAnyResult stays false and the overall status
            // ends as UNKNOWN.
            ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
        }

        // Set overall grouping status.
        status.forceSet(isAnyResult ? allOK ? Status.GREEN : Status.RED : Status.UNKNOWN);

        // Runs after all grouping statuses are set; the groupings stay attached to ruleResultNode
        // even though the maps are emptied.
        freeResources();
        return status.get();
    }

    private boolean isDataDirty() {
        return isDirtyData || ruleDatas.isEmpty();
    }

    private void freeResources() {
        ruleResultGroupingMap.clear();
        resultMap.clear();
    }

    /**
     * Fills targetList by destroying old entries, searching tagged pairs, expanding them through
     * the manikin generator, and adding one copy of each generated entry per matching LSD shape;
     * for example, two generated entries aimed at a display with three matching shapes yield six
     * entries.
     */
    private void getRuleData(List<RuleData> targetList) {
        // Clear previous stuff
        NeoRuleData.destroyAll(targetList);
        // Entries are destroyed while still in the list, and only then is the list emptied.
        targetList.clear();

        // Get all objects matching the tag pattern.
        NeoTagSearchData target1TagData = new NeoTagSearchData(target1TagRequired.get(), target1TagOptional.get(), numMatchingOptionalTarget1Tags.get(), numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE);
        NeoTagSearchData target2TagData = new NeoTagSearchData(target2TagRequired.get(), target2TagOptional.get(), numMatchingOptionalTarget2Tags.get(), numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE);
        List<Pair<NeoObject, NeoObject>> all = new NeoTagPairSearch(target1TagData, target2TagData, neoWorld).search();

        // Convert all pairs to manikins
        List<ManikinRuleDataInfo> manikinData = new ArrayList<>();
        manikinData.addAll(ManikinRuleDataInfo.toManikinRuleDatas(all, manikinId.get(), this));

        // Generate manikin rule data from generator
        ManikinRuleDataListGenerator generator = new ManikinToObjectsGenerator();

        List<RuleData> generated = new ArrayList<>();
        // Distinct first objects in order of first appearance, compared with equals; used below to
        // show every other manikin alongside each entry.
        List<NeoObject> fromObjects = new ArrayList<>();

        for (ManikinRuleDataInfo data : manikinData) {
            for (RuleData item : generator.generateList(data, manikinPosition.get())) {
                generated.add(item);

                if (!fromObjects.contains(item.getPair().getFirst())) {
                    fromObjects.add(item.getPair().getFirst());
                }
            }
        }

        // Find LSDs with the markings
        HashMap<LSDComponent, List<LSDShape>> map = LSDLineOfSightRule.buildLSDMap(generated, lsdTagRequired.get(), lsdTagOptional.get(), numMatchingOptionalLSDTags.get());

        for (RuleData ruleData : generated) {

            // Add additional manikins from FromObject pair
            for (NeoObject candidate : fromObjects) {
                // Each entry gets the default-position manikin of every other first object; with
                // three distinct first objects, each entry receives two extra manikins.
                if (!ruleData.getPair().getFirst().equals(candidate)) {
                    ruleData.addAdditionalVisualisation(candidate.getManikinAtDefaultPosition(manikinId.get()));
                }
            }

            // If ToNeoObject doesn't have LSDComponent - skip it
            LSDComponent lsd = ruleData.getPair().getSecond().getSimulationObject().getComponent(LSDComponent.class);
            if (lsd == null) continue;

            // Loop through map for any LSDShape matching the object, duplicate rule seperately
            for (LSDShape shape : map.get(lsd)) {
                // The generated entry itself is never added, only its copies, each owning its own
                // distance and shape components.
                RuleData toAdd = ruleData.createCopy();
                toAdd.addRDComponent(DistanceRDComponent.class);
                toAdd.addRDComponent(LSDShapeRDComponent.class);
                toAdd.getRDComponent(LSDShapeRDComponent.class).setShape(shape);
                targetList.add(toAdd);
            }
        }

        map.clear();
    }

    /**
     * Returns a rotation-free transform located at the text, used only for distance. With a shape
     * component, it takes the parent transform (world with local undone), moves the local
     * transform by the shape's bounding-box centre and the LSD physical offset, and recombines
     * them. Without a shape component, it uses the object's world transform with rotation cleared.
     */
    private Mat4 getTextWorldTransform(RuleData lsdData) {
        Mat4 textWorldTransform = new Mat4();

        // Index 1 is the second object of the rule data, the one carrying the display.
        NeoObject neoObject = lsdData.getNeoObjectByIndex(1);
        LSDShapeRDComponent component = lsdData.getRDComponent(LSDShapeRDComponent.class);
        // Find text if any specified shape, otherwise use default transforms.
        if (component != null) {
            LSDShape shape = component.getShape();

            // Remove the object's own local transform from its world transform.
            Mat4 worldTransform = neoObject.getWorldTransform();
            // Multiplying by the inverse of the local transform leaves the parent's world
            // transform, so the adjusted local transform can be reapplied below.
            worldTransform.mul_(neoObject.getLocalTransform().invert_());

            // Add additional local translate to align text with frame's
            Mat4 local = neoObject.getLocalTransform();
            Point2f center = shape.bbox.getCenter();
            // The 2D centre is mapped as x to X and y to Z with Y at zero, so the shape lies in
            // the object's local XZ plane.
            local.translate(new Vec3(center.x, 0f, center.y));

            // Add additional local translate if any specified by the surface
            LSDComponent lsdComponent = neoObject.getComponent(LSDComponent.class);
            if (lsdComponent != null) {
                Vec3 tVec = lsdComponent.getLSDPhysicalOffset().getTranslation();
                // Only the translation of the physical offset is applied; its rotation would be
                // cleared later anyway.
                local.translate(tVec);
            }

            // World transforms modified with new local transforms
            worldTransform.mul_(local);

            // Reset rotation, as this only used for getting the distance
            worldTransform.setRotation(new AxisAngle4f(0f, 0f, 0f, 0f));
            // Rotation is cleared before copying because only getTranslation of the result is
            // used.
            textWorldTransform.set(worldTransform);
        }
        else {
            Mat4 wTransform = new Mat4(neoObject.getWorldTransform());
            wTransform.setRotation(new AxisAngle4f(0f, 0f, 0f, 0f));
            textWorldTransform.set(wTransform);
        }

        return textWorldTransform;
    }


    /**
     * Stores the segment from the text position to the from-manikin's eye point in the
     * DistanceRDComponent, then marks the entry UNKNOWN until evaluate judges it. It requires a
     * DistanceRDComponent and a ManikinVisualisation as the from visualisation, as set up by
     * getRuleData.
     */
    private void calculate(RuleData ruleData) {
        DistanceRDComponent distanceRDComponent = ruleData.getRDComponent(DistanceRDComponent.class);

        Vec3 t1 = getTextWorldTransform(ruleData).getTranslation();
        Vec3 t2 = RuleWorldUtils.getManikinTransform((ManikinVisualisation)ruleData.getFromVisualisation(), ((ManikinVisualisation)ruleData.getFromVisualisation()).getManikinInfo(), RuleWorldUtils.ManikinPoint.EYE, neoWorld).getTranslation();
        // The same result object is shown by the DistanceVisualisation created in loadRuleData, so
        // setting it here updates that visual.
        distanceRDComponent.result.set(t1, t2);

        ruleData.setStatus(Status.UNKNOWN);
    }

    /**
     * Places the LSD shape visual of a compound to-visualisation at the object's world transform
     * times its LSD physical offset. A default Mat4 is used when the object has no LSDComponent,
     * and the element at index 2 is changed only if it is an LSDShapeVisualisation.
     */
    private void updateResult(NeoObject neoObject, Vec3 t2, RuleData ruleData) {
        LSDShapeRDComponent component = ruleData.getRDComponent(LSDShapeRDComponent.class);

        if (component != null && component.getShape() != null) {
            Mat4 transform = new Mat4();

            LSDComponent lsdComponent = neoObject.getComponent(LSDComponent.class);
            if (lsdComponent != null) {
                transform = neoObject.getWorldTransform().mul_(lsdComponent.getLSDPhysicalOffset());
            }

            NeoVisualisation visualisation = ((CompoundVisualisation)ruleData.getToVisualisation()).visualisations.get(2);
            if (visualisation instanceof LSDShapeVisualisation) {
                visualisation.setTransform(transform);
            }
        }
    }

    private boolean evaluate(RuleData ruleData) {
        // The shape's minTextHeight, already scaled to the virtual world, is the text height that
        // is judged.
        float lsdShapeVWScaled = ruleData.getRDComponent(LSDShapeRDComponent.class).getShape().minTextHeight;
        // Used for reporting
        String lsdShapeMetric = RuleWorldUtils.convertDistanceToUnitSize(lsdShapeVWScaled);

        // Distance 1 comes from the minimum minutes of arc and distance 2 from the maximum; both
        // are maximum viewing distances for this text height.
        double minAcceptableDistance1 = TextReadabilityRule.getMaxViewingDistanceMeters(lsdShapeVWScaled, TextHeight.getHeightDistanceRatio(minimumMinutesOfArc.get()));
        double minAcceptableDistance2 = TextReadabilityRule.getMaxViewingDistanceMeters(lsdShapeVWScaled, TextHeight.getHeightDistanceRatio(maximumMinutesOfArc.get()));

        float actualDistance = ruleData.getRDComponent(DistanceRDComponent.class).result.getDistance();

        String result = "";
        boolean isOK = false;
        // Worked example: if distance 1 is 3.0, distance 2 is 1.1 and the actual distance is 2.0,
        // then MIN_LOWEST passes (2.0 ≤ 3.0), MIN_HIGHEST fails (2.0 > 1.1), and IN_RANGE passes
        // (1.1 ≤ 2.0 ≤ 3.0).
        if (cardinalityType.get().equals(CardinalityType.MIN_HIGHEST_MINUTES_OF_ARC)) {
            isOK = actualDistance <= minAcceptableDistance2;
            result = "The text height (" + lsdShapeMetric + ") is " + (isOK ? "" : "not ") + "readable. The viewing distance is " + RuleWorldUtils.convertDistanceToUnitSize(actualDistance) + " (the distance should be lesser than " + RuleWorldUtils.convertDistanceToUnitSize(minAcceptableDistance2) + ").";
        }
        else if (cardinalityType.get().equals(CardinalityType.MIN_LOWEST_MINUTES_OF_ARC)) {
            isOK = actualDistance <= minAcceptableDistance1;
            result = "The text height (" + lsdShapeMetric + ") is " + (isOK ? "" : "not ") + "readable. The viewing distance is " + RuleWorldUtils.convertDistanceToUnitSize(actualDistance) + " (the distance should be lesser than " + RuleWorldUtils.convertDistanceToUnitSize(minAcceptableDistance1) + ").";
        }
        else if (cardinalityType.get().equals(CardinalityType.IN_RANGE)) {
            // This passes only when distance 2 ≤ actual ≤ distance 1; if distance 2 exceeds
            // distance 1, no distance passes.
            isOK = actualDistance >= minAcceptableDistance2 && actualDistance <= minAcceptableDistance1;
            result = "The text height (" + lsdShapeMetric + ") is " + (isOK ? "" : "not ") + " within the readable range. The viewing distance is " + RuleWorldUtils.convertDistanceToUnitSize(actualDistance) + " (the distance should be in the range between [" + RuleWorldUtils.convertDistanceToUnitSize(minAcceptableDistance2) + ", " + RuleWorldUtils.convertDistanceToUnitSize(minAcceptableDistance1)+ "]).";
        }

        addResult(ruleData, result, isOK);

        return isOK;
    }

    /**
     * Adds a coloured leaf to the grouping of the entry's first object and folds isOK into that
     * grouping's running result.
     */
    private void addResult(RuleData ruleData, String result, boolean isOK) {
        // Add to leaf grouping
        ManualRuleResultLeafGrouping lg = getRuleResultLeafGrouping(ruleData);
        lg.addRuleResult(new RuleResultLeaf(isOK ? Status.GREEN : Status.RED, ruleData, result));

        // Update lg state
        boolean state = resultMap.get(lg);
        resultMap.put(lg, state && isOK);
    }

    /**
     * Lazily creates one grouping per first object. A new grouping is added to the result node
     * once, with the object as its key, and seeded as passing.
     */
    private ManualRuleResultLeafGrouping getRuleResultLeafGrouping(RuleData ruleData) {
        NeoObject neoObject = ruleData.getNeoObjectByIndex(0);
        if (!ruleResultGroupingMap.containsKey(neoObject)) {
            ManualRuleResultLeafGrouping lg = new ManualRuleResultLeafGrouping(neoObject.toString());
            lg.key = neoObject;
            ruleResultNode.addRuleResult(lg);
            ruleResultGroupingMap.put(neoObject, lg);
            resultMap.put(lg, true);
        }
        return ruleResultGroupingMap.get(neoObject);
    }


    /**
     * True when the line of sight has no intersection.
     */
    private boolean isOK(LineOfSight los) {
        return !los.intersects();
    }

    @Override
    public boolean handlePick(Pick pick, MouseEvent event, NeoWorld neoWorld) {
        // Only mouse-press events reach the manikin selection; any other event returns false
        // without delegating.
        return event.getID() == MouseEvent.MOUSE_PRESSED && manikinRuleSelection.handlePick(pick, neoWorld);
    }

    @Override
    public List<RuleData> getPickableVisualisations() {
        // Returns the live cached list, not a copy, so callers see later rebuilds.
        return ruleDatas;
    }

    @Override
    public RuleData createRuleData(NeoObject fromObject, NeoObject toObject) {
        // Entries start minimal; registering this rule as loader lets loadRuleData attach
        // visualisations later.
        NeoRuleData ruleData = NeoRuleData.createMinimalRuleData(new Pair<>(fromObject, toObject));
        ruleData.setDataLoader(this);
        return ruleData;
    }

    /**
     * Collects the virtual-world-scaled shapes of the simulation object's LSD component, or
     * returns an empty list when there is none.
     */
    private List<LSDShape> getShapes(NeoObject neoObject) {
        List<LSDShape> list = new ArrayList<>();
        LSDComponent lsdComponent = neoObject.getSimulationObject().getComponent(LSDComponent.class);
        if (lsdComponent != null) {
            list.addAll(lsdComponent.getShapesScaledToVW());
        }
        return list;
    }

    @Override
    public void loadRuleData(RuleData data) {
        // Requires the LSDShapeRDComponent and DistanceRDComponent that getRuleData adds to each
        // copy.
        LSDShape shape = data.getRDComponent(LSDShapeRDComponent.class).getShape();
        data.setToVisualisation(new LSDShapeVisualisation(shape, neoWorld.getVisualisationBg()));

        // Update transform relative to VWLSD
        LSDShapeVisualisation lsdvisualisation = ((LSDShapeVisualisation)data.getToVisualisation());
        // Kept as a default Mat4 if the display object has no LSDComponent.
        Mat4 transform = new Mat4();

        NeoObject toNeoObject = data.getPair().getSecond();
        LSDComponent lsdComponent = toNeoObject.getComponent(LSDComponent.class);
        if (lsdComponent != null) {
            // The shape visual sits at the display's world transform followed by its physical
            // offset, matching where the text is measured.
            transform = toNeoObject.getWorldTransform().mul_(lsdComponent.getLSDPhysicalOffset());
        }

        lsdvisualisation.setTransform(transform);

        data.setResultVisualisation(new DistanceVisualisation(data.getRDComponent(DistanceRDComponent.class).result, neoWorld.getVisualisationBg()));
    }

    @Override
    public void destroy() {
        // The cached rule data is destroyed and the list emptied, so the next evaluate treats the
        // data as dirty and rebuilds it.
        super.destroy();

        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
    }

    public void setAllVisible() {
        for (RuleData item : ruleDatas) {
            setVisible(item, this.visualise.get());
        }
    }

    /**
     * Visibility is applied per entry; evaluate and setAllVisible both pass the visualise
     * property's value.
     */
    public void setVisible(RuleData viz, boolean visible) {
        viz.setVisible(visible);
    }

    /**
     * A change to visualise only updates visibility. Changes to tag, arc or cardinality properties
     * mark the data dirty. Changes to manikin id or position also destroy the cached data first.
     */
    protected void ownerPropertyChange(PropertyChangeEvent event) {
        boolean isDataDirty = false;

        if (event.getSource() == this.visualise) {
            setAllVisible();
        }
        else if (
                event.getSource() == target1TagRequired
                        || event.getSource() == target1TagOptional
                        || event.getSource() == numMatchingOptionalTarget1Tags
                        || event.getSource() == target2TagRequired
                        || event.getSource() == target2TagOptional
                        || event.getSource() == numMatchingOptionalTarget2Tags
                        || event.getSource() == lsdTagRequired
                        || event.getSource() == lsdTagOptional
                        || event.getSource() == numMatchingOptionalLSDTags
        ) {
            isDataDirty = true;
        }
        else if (
                event.getSource() == minimumMinutesOfArc
                        || event.getSource() == maximumMinutesOfArc
                        || event.getSource() == cardinalityType
        ) {
            isDataDirty = true;
        }
        else if (event.getSource() == manikinId) {
            // Existing entries hold manikins built for the old id, so they are discarded before
            // the rebuild.
            destroy();
            isDataDirty = true;
        }
        else if (event.getSource() == manikinPosition) {
            destroy();
            isDataDirty = true;
        }

        // Overall and per-entry statuses drop to UNKNOWN so old colours stay hidden until the next
        // evaluate.
        if (isDataDirty) {
            isDirtyData = true;
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }

    /**
     * MIN_LOWEST_MINUTES_OF_ARC checks against distance 1, MIN_HIGHEST_MINUTES_OF_ARC against
     * distance 2, and IN_RANGE requires the actual distance to lie between them.
     */
    public enum CardinalityType {
        IN_RANGE,
        MIN_HIGHEST_MINUTES_OF_ARC,
        MIN_LOWEST_MINUTES_OF_ARC,
    }
}
