/*
 * Measures distances from a manikin to tagged objects and checks them against a configured rule. A
 * tag search pairs target1 objects with target2 objects, with target2 optionally limited to
 * children. ManikinRuleDataInfo and ManikinToObjectsGenerator turn those pairs into manikin rule
 * data. On evaluate, the distance is measured from the manikin eye (view distance) or from both
 * shoulders (reach) to either the nearest point of the target or a fixed model point. The shortest
 * distance is then compared to a min/max range, to the manikin's functional reach, or to half the
 * target's largest dimension. The class also generates its own rule data: createRuleData sizes the
 * distance components for the current mode, and loadRuleData builds the visualisations from their
 * results.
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
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.SearchUtils;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleDataListGenerator;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinRuleSelection;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinToObjectsGenerator;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.j3d.Pick;

public class ManikinDistanceRule extends Rule implements PickableRuleDataVisualisations, RuleDataGenerator {
    private NeoWorld neoWorld;
    private final List<RuleData> ruleDatas = new ArrayList<>();
    private boolean isDirtyData = false;
    /**
     * Receives this rule; handlePick forwards mouse presses on rule visualisations to it.
     */
    private final ManikinRuleSelection manikinRuleSelection=new ManikinRuleSelection(this);

    public final Property<String> target1TagRequired = addObjectProperty("Target1TagRequired", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTarget1Tags = addObjectProperty("NumberOfMatchingRequiredTarget1Tags", NeoTagSearchData.TagCount.ALL);
    public final Property<String> target1TagOptional = addObjectProperty("target1TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags = addObjectProperty("NumberOfMatchingOptionalTarget1Tags", NeoTagSearchData.TagCount.ALL);
    public final Property<Boolean> target2IsChild = addObjectProperty("Target2IsChild", Boolean.TRUE);
    public final Property<String> target2TagRequired = addObjectProperty("Target2TagRequired", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingRequiredTarget2Tags = addObjectProperty("NumberOfMatchingRequiredTarget2Tags", NeoTagSearchData.TagCount.ALL);
    public final Property<String> target2TagOptional = addObjectProperty("Target2TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags = addObjectProperty("NumberOfMatchingOptionalTarget2Tags", NeoTagSearchData.TagCount.ALL);

    public final Property<ManikinSystem.ManikinId> manikinId = addObjectProperty("ManikinId", ManikinSystem.ManikinId.MALE);
    public final Property<ManikinRuleDataInfo.ManikinPosition> manikinPosition = addObjectProperty("ManikinPosition", ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION);

    public final Property<ManikinCardinalityType> manikinCardinalityType = addObjectProperty("ManikinCardinalityType", ManikinCardinalityType.VIEW_DISTANCE);
    public final Property<ToPointCardinalityType> targetCardinalityType = addObjectProperty("ToCardinalityType", ToPointCardinalityType.NEAREST);
    public final Property<Float> minValue = addObjectProperty("MinDistance", 0.0f);
    public final Property<Float> maxValue = addObjectProperty("MaxDistance", 0.0f);
    public final Property<DistanceCalculation> distanceCalculation = addObjectProperty("DistanceCalculation", DistanceCalculation.MIN_MAX_DISTANCE);
    /**
     * Hold the user's min and max distances while REACH mode forces both to zero, so they can be
     * restored when the mode switches back.
     */
    private float oldMinValue = 0.0f;
    private float oldMaxValue = 0.0f;

    @Override
    public Status evaluate(NeoWorld neoWorld) {
        this.neoWorld = neoWorld;
        status.forceSet(Status.UNKNOWN);
        boolean isOK = true;
        boolean hasValidRuleData = false;
        ruleResultNode = new RuleResultNode(this, neoWorld);
        // When the world cannot run manikin rules, no rule data is built or evaluated. An error
        // result is added instead, and the status ends as UNKNOWN.
        if (RuleWorldUtils.canRunManikinRule(neoWorld)) {
            if (isDataDirty()) {
                getRuleData(ruleDatas);
                isDirtyData = false;
            }
            for (RuleData ruleData : ruleDatas) {
                calculate(ruleData);
                setVisible(ruleData, visualise.get());
                boolean isOKTemp = evaluate(ruleData);
                ruleData.setStatus(isOKTemp ? Status.GREEN : Status.RED);
                isOK &= isOKTemp;
                hasValidRuleData = true;
            }
        } else{
            ruleResultNode.addRuleResult(RuleWorldUtils.getNoManikinSupportError());
        }
        status.forceSet(hasValidRuleData ? (isOK ? Status.GREEN : Status.RED) : Status.UNKNOWN);
        // Called after the status is computed; its body does nothing.
        freeResources();
        return status.get();
    }

    private boolean isDataDirty(){
        return isDirtyData || ruleDatas.isEmpty();
    }

    public void freeResources() {
    }

    private boolean evaluate(RuleData ruleData) {
        // Starts at Float.MAX_VALUE so the loop keeps the smallest component distance. In reach
        // mode that is the nearer shoulder: left 0.62 and right 0.55 give 0.55. With no components
        // the value stays at MAX_VALUE.
        float distance=Float.MAX_VALUE;
        for(DistanceRDComponent dr :ruleData.getRDComponents(DistanceRDComponent.class)){
            //TODO: With bounding boxes the minDist might not be the one to use for evaluation...
            distance= Math.min(distance, dr.result.getDistance());
        }

        String ccardinality="";
        switch (manikinCardinalityType.get()){
            case VIEW_DISTANCE:
                ccardinality="viewing distance";
                break;
            case REACH:
                ccardinality="reach distance";
                break;
        }
        String details = "The "+ccardinality+" of "+"" + RuleWorldUtils.convertDistanceToUnitSize(distance);

        boolean isOK;
        String shortDescr;
        // This check ignores minValue and maxValue and compares the distance only with the target
        // object's size.
        if (distanceCalculation.get().equals(DistanceCalculation.GREATER_THAN_HALF_OBJ_DIMENSION)){
            NeoObject neoObj=ruleData.getPair().getSecond();
            Vec3 size = neoObj.getBoundingBoxLocal().getSize();
            // Uses the larger of x and the up-axis extent, which is z when isFixUpAxis is true and
            // y otherwise. Example: size (1.2, 0.4, 0.8) with a fixed up axis gives max(1.2, 0.8)
            // = 1.2, so refVal is 0.6. A distance of 0.5 then fails as "closer".
            float biggestDimension=Math.max(size.x, neoObj.isFixUpAxis()? size.z : size.y);
            float refVal=0.5f*biggestDimension;
            isOK=distance >= refVal;
            shortDescr="greater";
            if (!isOK){
                shortDescr="closer";
            }
            shortDescr+=" than half the object dimension of "+
                    RuleWorldUtils.convertDistanceToUnitSize(refVal)+
                    " (total: "+
                    RuleWorldUtils.convertDistanceToUnitSize(biggestDimension)+
                    ")";
            details+=" is " + shortDescr + ".";
        } else {
            String unitDetails = "";
            // The property values are converted to metric before being compared with the metric
            // distances.
            float minDist = (float) UnitConverter.convertToMetric(minValue.get());
            float maxDist = (float) UnitConverter.convertToMetric(maxValue.get());
            // In REACH mode the maximum becomes the manikin's functional reach, while the minimum
            // is still read from minValue, which ownerPropertyChange sets to 0. Example: a reach
            // of 0.7 and a distance of 0.55 pass.
            if (manikinCardinalityType.get() ==ManikinCardinalityType.REACH ) {
                maxDist = updateReachDist(ruleData);
            }
            isOK = isOk(distance, minDist, maxDist);

            if (isOK) {
                unitDetails = " is between the given distance range.";
            } else {
                // order is 1 when the distance is below the minimum and -1 otherwise, which means
                // above the maximum. Example: min 0.5, max 1.0 and distance 1.3 give "must be less
                // than" 1.0.
                int order = distance < minDist ? 1 : -1;
                unitDetails = " must be " + (order < 0 ? "less than" : "greater than")
                        + " " + RuleWorldUtils.convertDistanceToUnitSize(order < 0 ? maxDist : minDist);

            }
            details += unitDetails;
        }

        addRuleResultComponent(isOK, ruleData, details);
        return isOK;
    }

    private float updateReachDist(RuleData ruleData) {
        float reachDist=0.0f;

        if (manikinCardinalityType.get() == ManikinCardinalityType.REACH) {
            if (neoWorld!=null) {
                // Reads the reach from the manikin visualisation on the from side. The method
                // returns 0 when no world has been set.
                reachDist = RuleWorldUtils.getFunctionalReach(((ManikinVisualisation) ruleData.getFromVisualisation()).getManikinInfo(), neoWorld);
            }
        }
        return reachDist;
    }

    /**
     * Both bounds are inclusive. When min and max are both 0, only a distance of exactly 0 passes.
     */
    private boolean isOk(float distance, float minDist, float maxDist) {
        return distance >= minDist && distance <= maxDist;
    }

    private void getRuleData(List<RuleData> list) {
        NeoRuleData.destroyAll(list);
        list.clear();
        // Unlike the tag data in the line-of-sight rule, this one also carries a count and a NONE
        // flag for the required tags.
        NeoTagSearchData target1Data = new NeoTagSearchData(
                target1TagRequired.get(),
                numMatchingRequiredTarget1Tags.get(),
                numMatchingRequiredTarget1Tags.get() == NeoTagSearchData.TagCount.NONE,
                target1TagOptional.get(),
                numMatchingOptionalTarget1Tags.get(),
                numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE);
        NeoTagSearchData target2Data = new NeoTagSearchData(
                target2TagRequired.get(),
                numMatchingRequiredTarget2Tags.get(),
                numMatchingRequiredTarget2Tags.get() == NeoTagSearchData.TagCount.NONE,
                target2TagOptional.get(),
                numMatchingOptionalTarget2Tags.get(),
                numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE);

        List<Pair<NeoObject, NeoObject>> searchResults;
        // target2IsChild picks searchForChildren over the plain pair search.
        if (target2IsChild.get()) {
            searchResults = new NeoTagPairSearch(target1Data, target2Data, neoWorld).searchForChildren();
        } else {
            searchResults = new NeoTagPairSearch(target1Data, target2Data, neoWorld).search();
        }

        //create manikin rule data infos from the search results:
        List<ManikinRuleDataInfo> manikinRuleDataInfoList=new ArrayList<>();

        manikinRuleDataInfoList.addAll(ManikinRuleDataInfo.toManikinRuleDatas(searchResults, manikinId.get(), this));

        //add all manikin rule data to main rule data:
        ManikinRuleDataListGenerator generator = new ManikinToObjectsGenerator();
        for (ManikinRuleDataInfo manikinRuleDataInfo : manikinRuleDataInfoList) {
            // The lambda captures the info from the current iteration. It tests whether an object
            // is in the same scope as that info's from object under the target1 search data.
            manikinRuleDataInfo.manikinPointEvaluator = object -> SearchUtils.isSameScope(object, manikinRuleDataInfo.from, target1Data);
            // The generator may return several rule data for one info, depending on the chosen
            // manikin position.
            RuleData[] datas = generator.generateList(manikinRuleDataInfo, manikinPosition.get());
            list.addAll(Arrays.asList(datas));
        }
    }

    private void calculate(RuleData ruleData) {
        // VIEW_DISTANCE fills the single distance component. REACH fills the left and right
        // components, but only when exactly two exist.
        switch (manikinCardinalityType.get()){
            case VIEW_DISTANCE:
                ruleData.getRDComponent(DistanceRDComponent.class).result= getDistanceResult(ruleData);
                break;
            case REACH:
                //REACH: one component per shoulder, ordered left-to-right
                List<DistanceRDComponent> distList=ruleData.getRDComponents(DistanceRDComponent.class);
                // Two components exist only when createRuleData ran in REACH mode; with any other
                // count the results are left unchanged.
                if(distList.size()==2) {
                    distList.get(0).result=getDistanceResult(ruleData, ManikinSystem.ShoulderType.LEFT);
                    distList.get(1).result=getDistanceResult(ruleData, ManikinSystem.ShoulderType.RIGHT);
                }
                break;
        }

        // Left UNKNOWN until the private evaluate step sets GREEN or RED.
        ruleData.setStatus(Status.UNKNOWN);
    }

    private DistanceResult getDistanceResult(RuleData ruleData) {
        return getDistanceResult(ruleData, null);
    }

    private DistanceResult getDistanceResult(RuleData ruleData, ManikinSystem.ShoulderType shoulderType){
        DistanceResult distanceResult=new DistanceResult();

        //FROM:
        RuleWorldUtils.ManikinPoint manikinPoint=shoulderType==null?RuleWorldUtils.ManikinPoint.EYE:
                shoulderType== ManikinSystem.ShoulderType.LEFT?RuleWorldUtils.ManikinPoint.SHOULDER_LEFT:RuleWorldUtils.ManikinPoint.SHOULDER_RIGHT;
        // Despite its name, to holds the manikin start point: the eye when no shoulder is given,
        // otherwise the chosen shoulder.
        Vec3 to=getFrom(ruleData, manikinPoint);

        if (targetCardinalityType.get()==ToPointCardinalityType.NEAREST) {
            // NEAREST delegates to the world utilities, measuring from the manikin point to the
            // second object of the pair (index 1).
            distanceResult = neoWorld.getUtils().getDistance(ruleData.getNeoObjectByIndex(1), "", to);
        } else{//currently: BOTTOM_CENTER, FRONT_CENTER OR TOP_CENTER
            // The other target types measure straight from the manikin point to the fixed point
            // that getTo returns.
            distanceResult.set(to, getTo(ruleData));
        }

        return distanceResult;
    }
    private Vec3 getFrom(RuleData ruleData, RuleWorldUtils.ManikinPoint manikinPoint) {
        // Takes the translation of the manikin transform at the requested point.
        return RuleWorldUtils.getManikinTransform((ManikinVisualisation) ruleData.getFromVisualisation(), ((ManikinVisualisation) ruleData.getFromVisualisation()).getManikinInfo(), manikinPoint, neoWorld).getTranslation();
    }
    //TODO: Make these points inside model points used in cardinalitytests (i.e. the new ones):
    private Vec3 getTo(RuleData ruleData) {
        // For NEAREST the point would stay a fresh Vec3, but getDistanceResult never calls getTo
        // in that case.
        Vec3 to=new Vec3();
        switch (targetCardinalityType.get()) {
            case NEAREST:
                break;
            case BOTTOM_CENTER:
                to.set(ruleData.getNeoObjectByIndex(1).getWorldTransform().getTranslation());
                break;
            case FRONT_CENTER:
                to.set(ruleData.getNeoObjectByIndex(1).getPointWorld(ModelPoint.Point.FRONT_CENTER));
                break;
            case TOP_CENTER:
                to.set(ruleData.getNeoObjectByIndex(1).getPointWorld(ModelPoint.Point.TOP_CENTER));
                break;
        }
        return to;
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

    @Override
    public boolean handlePick(Pick pick, MouseEvent mouseEvent, NeoWorld neoWorld) {
        // Only MOUSE_PRESSED events reach the selection; any other event returns false without
        // being passed on.
        return mouseEvent.getID()==MouseEvent.MOUSE_PRESSED && manikinRuleSelection.handlePick(pick, neoWorld);
    }

    @Override
    public List<RuleData> getPickableVisualisations() {
        // Returns the rule's own list rather than a copy.
        return ruleDatas;
    }

    @Override
    public RuleData createRuleData(NeoObject neoObject1, NeoObject neoObject2) {
        RuleData ruleData = NeoRuleData.createMinimalRuleData(new Pair(neoObject1, neoObject2));
        ruleData.addRDComponent(DistanceRDComponent.class);
        // Adds a second component in REACH mode, matching the left and right slots that calculate
        // fills.
        if (manikinCardinalityType.get()==ManikinCardinalityType.REACH) ruleData.addRDComponent(DistanceRDComponent.class);
        // Registers this rule as the rule data's loader.
        ruleData.setDataLoader(this);
        return ruleData;
    }

    @Override
    public void loadRuleData(RuleData ruleData) {
        if(manikinCardinalityType.get()==ManikinCardinalityType.REACH){
            List<DistanceRDComponent> distList=ruleData.getRDComponents(DistanceRDComponent.class);
            if(distList.size()==2) {
                // Combines one distance visualisation per shoulder result, in the same
                // left-then-right order.
                ruleData.setResultVisualisation(new CompoundVisualisation(neoWorld.getVisualisationBg(),
                        new DistanceVisualisation(distList.get(0).result, neoWorld.getVisualisationBg()),
                        new DistanceVisualisation(distList.get(1).result, neoWorld.getVisualisationBg())
                ));
            }
        }else{
            // In view-distance mode a single distance visualisation is built from the one
            // component's result.
            ruleData.setResultVisualisation(new DistanceVisualisation(ruleData.getRDComponent(DistanceRDComponent.class).result, neoWorld.getVisualisationBg()));
        }
    }

    /**
     * Sorts property changes into three kinds: those that toggle visibility, those that mark the
     * data dirty, and those that also destroy the existing rule data first.
     */
    protected void ownerPropertyChange(PropertyChangeEvent event) {
        boolean resetData = false;
        if (event.getSource() == visualise) {
            setAllVisible();
        } else if (event.getSource() == target1TagRequired
                || event.getSource() == numMatchingRequiredTarget1Tags
                || event.getSource() == target1TagOptional
                || event.getSource() == numMatchingOptionalTarget1Tags
                || event.getSource() == target2TagRequired
                || event.getSource() == numMatchingRequiredTarget2Tags
                || event.getSource() == target2TagOptional
                || event.getSource() == numMatchingOptionalTarget2Tags
                || event.getSource() == target2IsChild) {
            resetData = true;
            isDirtyData=true;
        } else if (event.getSource() == manikinCardinalityType) {
            //disable reach cardinality values (also when cardinality change back to view distance)
            boolean readOnly=manikinCardinalityType.get()==ManikinCardinalityType.REACH;
            // Min and max are locked in REACH mode because the reach replaces the maximum. They
            // are unlocked on the way back to view distance.
            minValue.setReadOnly(readOnly);
            maxValue.setReadOnly(readOnly);
            if(readOnly) {
                // The user values are saved before being zeroed. Only the switch into REACH marks
                // the data dirty; switching back just restores the values with forceSet.
                oldMinValue = minValue.get();
                oldMaxValue = maxValue.get();
                minValue.set(0.0f);
                maxValue.set(0.0f);
                resetData = true;
                isDirtyData = true;
            } else{
                //restore the previous values:
                minValue.forceSet(oldMinValue);
                maxValue.forceSet(oldMaxValue);
            }
        } else if (event.getSource() == targetCardinalityType
                || event.getSource() == distanceCalculation) {
            resetData = true;
            isDirtyData=true;
        } else if (event.getSource() == minValue
                || event.getSource()  == maxValue) {
            // Min and max edits are ignored in REACH mode, because evaluate overrides the maximum
            // there.
            if (manikinCardinalityType.get() != ManikinCardinalityType.REACH) {
                resetData = true;
                isDirtyData = true;
            }
        } else if (event.getSource() == manikinId) {
            // The manikin choice is built into the generated rule data, so all of it is destroyed
            // before the rebuild.
            destroy();
            resetData = true;
            isDirtyData = true;
        } else if (event.getSource() == manikinPosition ) {
            // Manikin position also shapes what the generator produces, so existing rule data is
            // destroyed here too.
            destroy();
            resetData = true;
            isDirtyData = true;
        }

        if (resetData) {
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }

    /**
     * Selects measurement from the eye (VIEW_DISTANCE) or from both shoulders checked against
     * functional reach (REACH).
     */
    public enum ManikinCardinalityType {
        VIEW_DISTANCE, REACH
    }

    /**
     * Selects between the min/max range check and the half-of-largest-dimension check.
     */
    public enum DistanceCalculation{
        MIN_MAX_DISTANCE, GREATER_THAN_HALF_OBJ_DIMENSION
    }

    /**
     * NEAREST measures to the closest point of the target. The other values measure to a fixed
     * point on the target.
     */
    public enum ToPointCardinalityType {
        NEAREST, BOTTOM_CENTER, FRONT_CENTER, TOP_CENTER
    }
}
