package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import no.zenriro.hvrc.create.util.rules.tags.search.SearchUtils;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.LSDComponent;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.LineOfSightVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.vecmath.Point2f;

/**
 * For each pair of a target1 object and a target2 object, places a manikin at the target1 object.
 * For each shape of the target2 object's LSDComponent that matches the LSD tags, it checks the
 * line of sight from the manikin eye to the shape center. Leaf results are grouped per target1
 * object. With FULL visibility every line in a group must be clear; otherwise one clear line is
 * enough.
 */
public class LSDLineOfSightRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator {
    private NeoWorld neoWorld;

    /**
     * Kept across evaluations and rebuilt only when isDataDirty says so; its line-of-sight end
     * points are recomputed on every run.
     */
    private final List<RuleData> ruleDatas = new ArrayList<RuleData>();
    private boolean isDirtyData = false;

    /**
     * Both maps are filled during one evaluation and cleared by freeResources at its end, so
     * groupings never outlive their result node.
     */
    private final HashMap<NeoObject, ManualRuleResultLeafGrouping> ruleResultGroupingMap =
        new HashMap<NeoObject, ManualRuleResultLeafGrouping>();

    private final HashMap<ManualRuleResultLeafGrouping, Boolean> resultMap =
        new HashMap<ManualRuleResultLeafGrouping, Boolean>();

    private final ManikinRuleSelection manikinRuleSelection = new ManikinRuleSelection(this);

    public final Property<String> target1TagRequired = addObjectProperty("Target1TagRequired", "sit-downconsole");
    public final Property<String> target1TagOptional = addObjectProperty("Target1TagOptional", "");    
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags =
        addObjectProperty("NumberOfMatchingOptionalTarget1Tags", NeoTagSearchData.TagCount.ALL);    
    
    public final Property<String> target2TagRequired = addObjectProperty("Target2TagRequired", "largeScreenDisplay");
    public final Property<String> target2TagOptional = addObjectProperty("Target2TagOptional", "");    
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags =
        addObjectProperty("NumberOfMatchingOptionalTarget2Tags", NeoTagSearchData.TagCount.ALL);
    
    public final Property<ManikinSystem.ManikinId> manikinId = addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);
    public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition =
        addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER);
    public final Property<Float> minValue = addObjectProperty("MinDistance", 0.3f);
    public final Property<Float> maxValue = addObjectProperty("MaxDistance", 1.0f);
    public final Property<ManikinLineOfSightRule.Visibility> visibility = 
        addObjectProperty("Visibility", ManikinLineOfSightRule.Visibility.FULL);

    public final Property<String> lsdTagRequired = addObjectProperty("LSDTagRequired", "");
    public final Property<String> lsdTagOptional = addObjectProperty("LSDTagOptional", "");    
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalLSDTags =
        addObjectProperty("NumberOfMatchingOptionalLSDTags", NeoTagSearchData.TagCount.ALL);

	public LSDLineOfSightRule() {}

    @Override
    public Status evaluate(NeoWorld world) {
        neoWorld = world;
        
        status.forceSet(Status.UNKNOWN); // now no objects will be visualised

        boolean passes = true;
        boolean foundObjects = false;

        ruleResultNode = new RuleResultNode(this, neoWorld);
        ruleResultNode.setHideGroupVisibility(true);

        // When manikins are not supported, no rule data is evaluated, so the status ends as
        // UNKNOWN next to the warning.
        if (RuleWorldUtils.canRunManikinRule(neoWorld)) {
            // Being empty also counts as dirty, so a world with no matches is searched again on
            // every evaluation.
            if (isDataDirty()) {
                getRuleData(ruleDatas);
                isDirtyData = false;
            }

            for (RuleData data : ruleDatas) {
                // calculate resets the data to UNKNOWN; the evaluate below then sets the final
                // colour.
                calculate(data);
                setVisible(data, visualise.get());
                
                boolean ruleOk = evaluate(data);
                data.setStatus(ruleOk ? Status.GREEN : Status.RED);

                passes = passes && ruleOk;

                foundObjects = true;
            }

            for (Map.Entry<NeoObject, ManualRuleResultLeafGrouping> entry : ruleResultGroupingMap.entrySet()) {
                ManualRuleResultLeafGrouping leafGrouping = entry.getValue();

                // The unboxing is always safe, because every grouping in this map got a seed value
                // in resultMap when it was created.
                leafGrouping.setStatus(resultMap.get(leafGrouping) ? Status.GREEN : Status.RED);
            }
        }
        else {
            // add a neutral rule to show an warning
            ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
        }

        // if we found ruleDatas to evaluate, set the status to the rule result
        // otherwise not known as we found no ruleData
        status.forceSet(foundObjects ? (passes ? Status.GREEN : Status.RED) : Status.UNKNOWN);

        freeResources();

        return status.get();
    }

    private boolean isDataDirty() {
        // ruleDatas is also empty after destroy, so destroying forces a rebuild.
        return isDirtyData || ruleDatas.isEmpty();
    }

    private void freeResources() {
        ruleResultGroupingMap.clear();
        resultMap.clear();
    }

    /**
     * Replaces the contents of results: finds object pairs, builds manikin rule data for each,
     * then makes one copy per matching LSD shape. The uncopied data is never added.
     */
    private void getRuleData(List<RuleData> results) {
        NeoRuleData.destroyAll(results);
        results.clear();

        NeoTagSearchData target1Data = new NeoTagSearchData(
            target1TagRequired.get(),
            target1TagOptional.get(),
            numMatchingOptionalTarget1Tags.get(),
            numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE
        );
        NeoTagSearchData target2Data = new NeoTagSearchData(
            target2TagRequired.get(),
            target2TagOptional.get(),
            numMatchingOptionalTarget2Tags.get(),
            numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE
        );

        NeoTagPairSearch pairSearch = new NeoTagPairSearch(target1Data, target2Data, neoWorld);
        List<Pair<NeoObject, NeoObject>> neoObjectPairs = pairSearch.search();

        List<ManikinRuleDataInfo> singleRuleData = new ArrayList<ManikinRuleDataInfo>();

        // add neoObjects to manikinRuleDatas
        singleRuleData.addAll(
            ManikinRuleDataInfo.toManikinRuleDatas(neoObjectPairs, manikinId.get(), this)
        );

        // this will create a rule data from a list of rule data infos
        ManikinRuleDataListGenerator ruleDataGenerator = new ManikinToObjectsGenerator();

        List<RuleData> convertedRuleData = new ArrayList<RuleData>();
        List<NeoObject> neoObjectsWithManikin = new ArrayList<NeoObject>();

        // convert manikin rule data infos to rule datas
        for (ManikinRuleDataInfo info : singleRuleData) {
            RuleData[] ruleData = ruleDataGenerator.generateList(info, manikinPosition.get());

            for (RuleData data : ruleData) {
                convertedRuleData.add(data);
                
                // Keeps each target1 object once, in first-seen order, even when the generator
                // gives it several rule data.
                if (!neoObjectsWithManikin.contains(data.getPair().getFirst())) {
                    neoObjectsWithManikin.add(data.getPair().getFirst());
                }
            }
        }

        // create a map from each currently used LSDComponent to a list of
        // the shapes of the component that match the LSD tags
        HashMap<LSDComponent, List<LSDShape>> lsdMap =
            buildLSDMap(convertedRuleData, lsdTagRequired.get(), lsdTagOptional.get(), numMatchingOptionalLSDTags.get());

        for (RuleData data : convertedRuleData) {
            // add the manikins of all other objects to the visualisation

            for (NeoObject manikinObj : neoObjectsWithManikin) {
                // skip the object the rule data itself belongs to
                if (!data.getPair().getFirst().equals(manikinObj)) {
                    // Shows the manikins of all other target1 objects, but not the one this rule
                    // data belongs to.
                    data.addAdditionalVisualisation(manikinObj.getManikinAtDefaultPosition(manikinId.get()));
                }
            }

            LSDComponent lsd = data.getPair().getSecond().getSimulationObject().getComponent(LSDComponent.class);

            // An object without an LSDComponent, or whose shapes match none of the LSD tags,
            // yields no rule data.
            if (lsd != null) {
                // TODO? list of shapes are the same object even for other ruleData
                for (LSDShape shape : lsdMap.get(lsd)) {
                    // Each shape gets its own copy, so every line of sight has its own status and
                    // result leaf.
                    RuleData newData = data.createCopy();
                    // add shape data to rule data
                    newData.addRDComponent(LSDShapeRDComponent.class);
                    newData.getRDComponent(LSDShapeRDComponent.class).setShape(shape);

                    // placeholder line of sight, the end points are set in calculate
                    LineOfSight los = new LineOfSight(neoWorld, new Vec3(), new Vec3());
                    
                    los.addIgnoreNode(data.getPair().getFirst().getSimulationObject());
                    los.addIgnoreNode(data.getPair().getSecond().getSimulationObject());

                    LineOfSightVisualisation visualisation = new LineOfSightVisualisation(los, neoWorld.getVisualisationBg());
                    newData.setResultVisualisation(visualisation);

                    results.add(newData);
                }
            }
        }
        lsdMap.clear();
    }

    // create a map from each currently used LSDComponent to a list
    // of all the shapes of the component that fulfills
    // the required and optional tags
    public static HashMap<LSDComponent, List<LSDShape>> buildLSDMap(
        List<RuleData> ruleDatas,
        String requiredTags,
        String optionalTags,
        NeoTagSearchData.TagCount numRequiredMatchingOptionalTags
    ) {
        HashMap<LSDComponent, List<LSDShape>> lsdMap = new HashMap<LSDComponent, List<LSDShape>>();

        // split tags at every run of spaces
        String[] reqTags = requiredTags.trim().split(" +");
        String[] optTags = optionalTags.trim().split(" +");

        boolean hasANDRequirement = numRequiredMatchingOptionalTags == NeoTagSearchData.TagCount.NONE;

        // fill map with the matching shapes for each active LSDComponent
        for(RuleData ruleData : ruleDatas) {
            NeoObject lsdObj = ruleData.getPair().getSecond();

            LSDComponent lsd = lsdObj.getSimulationObject().getComponent(LSDComponent.class);

            if (!lsdMap.containsKey(lsd)) {
                List<LSDShape> shapes = new ArrayList<LSDShape>();

                if (lsd != null) {
                    for (LSDShape shape : lsd.getShapesScaledToVW()) {
                        if (SearchUtils.hasTags(reqTags, optTags, numRequiredMatchingOptionalTags.count, hasANDRequirement, shape.getTagSet())) {
                            shapes.add(shape);
                        }
                    }
                }

                lsdMap.put(lsd, shapes);
            }
        }
        
        return lsdMap;
    }

    private void calculate(RuleData ruleData) {
        // the line of sight starts at the manikin's eye position
        Mat4 matrix = RuleWorldUtils.getManikinTransform(
            (ManikinVisualisation)ruleData.getFromVisualisation(),
            ((ManikinVisualisation)ruleData.getFromVisualisation()).getManikinInfo(),
            RuleWorldUtils.ManikinPoint.EYE,
            neoWorld
        );

        // update the line of sight to the shape
        updateResult(ruleData.getPair().getSecond(), matrix.getTranslation(), ruleData);

        ruleData.setStatus(Status.UNKNOWN);
        setVisible(ruleData, visualise.get());
    }

    // update the line of sight from the eye to the shape center
    private void updateResult(NeoObject toObj, Vec3 eye, RuleData ruleData) {
        // line of sight to the shape on the VW plane
        LSDShapeRDComponent cmp = ruleData.getRDComponent(LSDShapeRDComponent.class);
        if (cmp != null) {
            LSDShape shape = cmp.getShape();

            if (shape != null) {
                LineOfSightVisualisation losVisualisation = (LineOfSightVisualisation)ruleData.getResultVisualisation();

                // Builds the target point as the object's world transform without its local part,
                // followed by the local transform, the shape center and the component's physical
                // offset.
                Vec3 toPoint = new Vec3();
                Mat4 resultTransform = toObj.getWorldTransform();
                resultTransform.mul_(toObj.getLocalTransform().invert_());

                Mat4 toTransform = toObj.getLocalTransform();

                Point2f center = shape.bbox.getCenter();

                // move to LSD component center position (local)
                toTransform.translate(new Vec3(center.x, 0, center.y));

                // check if LSD component has a defined offset node
                LSDComponent lsdCmp = toObj.getComponent(LSDComponent.class);

                if (lsdCmp != null) {
                    // apply component offset to center position
                    toTransform.translate(lsdCmp.getLSDPhysicalOffset().getTranslation());
                }

                // apply the transformation from world to local position
                resultTransform.mul_(toTransform);

                // get translation part of matrix
                toPoint.set(resultTransform.getTranslation());

                // from manikin eye to LSD shape on VW plane
                LineOfSight los = new LineOfSight(neoWorld, eye, toPoint);

                // don't intersect those objects
                los.addIgnoreNode(ruleData.getPair().getFirst().getSimulationObject());
                los.addIgnoreNode(toObj.getSimulationObject());
                // Ignoring the manikin's own branch group stops the manikin's head from blocking
                // its own view.
                los.addIgnoreNode(ruleData.getFromVisualisation().getBranchGroup());

                // Replaces the placeholder line of sight made in getRuleData.
                losVisualisation.setLineOfSight(los);
            }
        }
    }

    private boolean evaluate(RuleData ruleData) {
        LineOfSightVisualisation visualisation = (LineOfSightVisualisation)ruleData.getResultVisualisation();

        // Clear means nothing that is not ignored intersects the segment from eye to shape.
        boolean ruleOK = isOK(visualisation.lineOfSight);

        // update visualisation status
        visualisation.setStatus(ruleOK ? Status.GREEN : Status.RED);

        String resultStr = "There is";
        if (!ruleOK) {
            resultStr += " not";
        }

        // add result to viewer
        String lsdStr = "";

        LSDShapeRDComponent cmp = ruleData.getRDComponent(LSDShapeRDComponent.class);
        if (cmp != null) {
            LSDShape shape = cmp.getShape();

            if (shape != null) {
                // Without a shape the message ends with an empty name, e.g. "There is a clear line
                // of sight to ."
                lsdStr = shape.shapeName;
            }
        }
        addResult(
            ruleData,
            resultStr + " a clear line of sight to " + lsdStr + ".",
            ruleOK
        );

        return ruleOK;
    }

    private void addResult(RuleData ruleData, String result, boolean ruleOK) {
        // get the tree grouping object
        ManualRuleResultLeafGrouping ruleResultLeafGrouping = getRuleResultLeafGrouping(ruleData);

        // add the result as a leaf (we display each line of sight result as a leaf)
        ruleResultLeafGrouping.addRuleResult(
            new RuleResultLeaf(
                ruleOK ? Status.GREEN : Status.RED,
                ruleData,
                result
            )
        );

        // The seed set in getRuleResultLeafGrouping is true for FULL (AND) and false otherwise
        // (OR). For lines clear, blocked, clear, FULL gives false and the other setting gives
        // true.
        boolean oldResult = resultMap.get(ruleResultLeafGrouping);

        // for FULL, all children must be true (AND)
        if (visibility.get().equals(ManikinLineOfSightRule.Visibility.FULL)) {
            resultMap.put(ruleResultLeafGrouping, oldResult && ruleOK);
        }
        else { // at least one child must be true (OR)
            resultMap.put(ruleResultLeafGrouping, oldResult || ruleOK);
        }
    }

    // get tree grouping object for this ruleData
    private ManualRuleResultLeafGrouping getRuleResultLeafGrouping(RuleData ruleData) {
        // get the object we are evaluating as ruleData
        NeoObject neoObject = ruleData.getNeoObjectByIndex(0);

        if (!ruleResultGroupingMap.containsKey(neoObject)) {
            // Groups are keyed by the first object of the rule data and labelled with its
            // toString.
            ManualRuleResultLeafGrouping leafGrouping = new ManualRuleResultLeafGrouping(neoObject.toString());
            leafGrouping.key = neoObject;

            ruleResultNode.addRuleResult(leafGrouping);
            ruleResultGroupingMap.put(neoObject, leafGrouping);
            
            resultMap.put(leafGrouping, visibility.get().equals(ManikinLineOfSightRule.Visibility.FULL));
        }

        return ruleResultGroupingMap.get(neoObject);
    }

    // are the different checks OK?
    private boolean isOK(LineOfSight los) {
        return !los.intersects();
    }

    // mouse press picks
    @Override
    public boolean handlePick(Pick pick, MouseEvent event, NeoWorld neoWorld) {
        // Only mouse presses are forwarded; every other event returns false without handling.
        return (event.getID() == MouseEvent.MOUSE_PRESSED) ? manikinRuleSelection.handlePick(pick, neoWorld) : false;
    }

    // visualisations can be selected in interactive rules
    @Override
    public List<RuleData> getPickableVisualisations() {
        // Returns the live cached list, not a copy.
        return ruleDatas;
    }

    ////// below is only used for interactive rules (RuleDataUtil) /////////////

    // to be able to find which objects to create ruledata of
    @Override
    public RuleData createRuleData(NeoObject parent, NeoObject child) {
        return NeoRuleData.createMinimalRuleData(new Pair<NeoObject, NeoObject>(parent, child));
    }

    private List<LSDShape> getShapes(NeoObject obj) {
        List<LSDShape> list = new ArrayList<LSDShape>();

        LSDComponent lsd = obj.getSimulationObject().getComponent(LSDComponent.class);

        if (lsd != null) {
            list.addAll(lsd.getShapesScaledToVW());
        }

        return list;
    }

    // creates ruledata specific to the rule (i.e. a minimum distance rule creates distance data)
    // called by the RuleDataUtil class after ruledata has been created from the information in this class
    @Override
    public void loadRuleData(RuleData result) {
        // Requires a DistanceRDComponent, and uses the world stored by the last evaluate, so
        // evaluate must have run first.
        DistanceRDComponent distanceData = result.getRDComponent(DistanceRDComponent.class);

        result.setResultVisualisation(new DistanceVisualisation(distanceData.result, neoWorld.getVisualisationBg()));
    }

    @Override
    public void destroy() {
        super.destroy();
        
        // cleanup visualisations from the last evaluation
        NeoRuleData.destroyAll(ruleDatas);
        // Leaving the list empty makes the next evaluate rebuild all rule data.
        ruleDatas.clear();
    }

    public void setAllVisible() {
        for (RuleData ruleData : ruleDatas) {
            setVisible(ruleData, visualise.get());
        }
    }

    public void setVisible(RuleData ruleData, boolean visible) {
        ruleData.setVisible(visible);
    }

    // react on changes to the properties
    @Override
    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        boolean clearResult = false;

        if (evt.getSource() == visualise) {
            setAllVisible();
        }
        else if (evt.getSource() == target1TagRequired || evt.getSource() == target1TagOptional || evt.getSource() == numMatchingOptionalTarget1Tags
            || evt.getSource() == target2TagRequired || evt.getSource() == target2TagOptional || evt.getSource() == numMatchingOptionalTarget2Tags
            ||evt.getSource() == lsdTagRequired || evt.getSource() == lsdTagOptional || evt.getSource() == numMatchingOptionalLSDTags ) {
            // Tag changes only mark the data dirty; getRuleData rebuilds it on the next evaluate.
            isDirtyData = true;
            clearResult = true;
        }
        else if (evt.getSource() == manikinId) {
            // Manikin, position and visibility changes destroy the existing data first, which also
            // empties ruleDatas.
            destroy();        
            clearResult = true;
            isDirtyData = true;
        }
        else if (evt.getSource() == manikinPosition) {
            destroy(); 
            clearResult = true;
            isDirtyData = true;
        }
        else if (evt.getSource() == visibility) {
            destroy();
            clearResult = true;
            isDirtyData = true;
        }

        if (clearResult) {
            status.forceSet(Status.UNKNOWN);
            // After a destroy the list is already empty, so this only changes data for tag
            // changes.
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }
}
