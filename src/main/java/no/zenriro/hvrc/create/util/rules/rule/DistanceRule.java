/*
 * Checks distances between pairs of tagged objects in a NeoWorld against a minimum or a maximum.
 * Pairs come from tag searches and can be filtered to those sharing a tagged ancestor or limited
 * to child targets; each pair becomes a RuleData carrying a DistanceRDComponent. evaluate rebuilds
 * the pair list only when a search-related property has changed or the list is empty. It then
 * recomputes every pair's distance, restricts it to the chosen axes (in the ancestor's local frame
 * when one applies) and compares it with the converted Distance value. The rule is GREEN only when
 * every pair passes.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents.DistanceRDComponent;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagPairSearch;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSearchData;
import no.zenriro.hvrc.create.util.rules.tags.search.NeoTagSingleSearch;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class DistanceRule extends Rule {

    /**
     * Set on each evaluate call; the searches and loadRuleData read it, so they depend on evaluate
     * having run first.
     */
    private NeoWorld neoWorld;

    /**
     * One RuleData per target pair, reused across evaluations until a search input changes.
     */
    private final List<RuleData>   ruleDatas = new ArrayList<>();
    /**
     * Set by ownerPropertyChange when a search input changes, and cleared once the pairs have been
     * rebuilt.
     */
    private boolean isDirtyData = false;

    /**
     * Lives as long as the current pairs: filled by filterPairs while pairs are rebuilt and
     * cleared by freeResources just before they are rebuilt.
     */
    private final HashMap<Pair<NeoObject, NeoObject>, NeoObject> pairToAncestorMap = new HashMap<>();

    public final Property<String> target1TagRequired    =  addObjectProperty("Target1TagRequired", "");
    public final Property<String> target1TagOptional    =  addObjectProperty("Target1TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget1Tags   =  addObjectProperty("NumberOfMatchingOptionalTarget1Tags", NeoTagSearchData.TagCount.ALL);
    public final Property<String> target2TagRequired    =  addObjectProperty("Target2TagRequired", "");
    public final Property<String> target2TagOptional    =  addObjectProperty("Target2TagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalTarget2Tags   =  addObjectProperty("NumberOfMatchingOptionalTarget2Tags", NeoTagSearchData.TagCount.ALL);
    /**
     * Chooses how pairs are searched, and whether the ancestor tags and the local-frame axis
     * restriction apply.
     */
    public final Property<T1T2Relationship> t1t2relationship    =  addObjectProperty("T1T2Relationship", T1T2Relationship.IndividualObjects);
    public final Property<String> ancestorTagRequired      =  addObjectProperty("AncestorTagRequired", "");
    public final Property<String> ancestorTagOptional      =  addObjectProperty("AncestorTagOptional", "");
    public final Property<NeoTagSearchData.TagCount> numMatchingOptionalAncestorTags =  addObjectProperty("NumberOfMatchingOptionalAncestorTags", NeoTagSearchData.TagCount.ALL);

    /**
     * NEAREST passes the object itself to the world's distance utility; the other values pick a
     * fixed model point through getPoint.
     */
    public final Property<PointCardinalityType> target1Point = addObjectProperty("Target1Point", PointCardinalityType.NEAREST);
    public final Property<PointCardinalityType> target2Point = addObjectProperty("Target2Point", PointCardinalityType.NEAREST);
    public final Property<Axis> axisRestriction     = addObjectProperty("CalculateDistanceUsingOnlyAxis",Axis.XYZ);

    /**
     * MIN requires at least the Distance value and MAX at most; the value passes through
     * UnitConverter.convertToMetric before the comparison.
     */
    public final Property<CardinalityType> cardinalityType  = addObjectProperty("CardinalityType", CardinalityType.MIN);
    public final Property<Float>            distanceValue   = addObjectProperty("Distance", 1f);


    public DistanceRule() {
    }

    @Override
    public Status evaluate(NeoWorld neoWorld)
    {
        this.neoWorld = neoWorld;
        status.forceSet(Status.UNKNOWN);

        boolean allOk = true;
        boolean anyData = false;

        // An empty list also counts as dirty, so a rule that has no matching pairs searches the
        // world again on every evaluation.
        if (isDataDirty()) {
            // Cleared only when pairs are rebuilt, since lockAxisForResult looks pairs up in the
            // map during calculate on every evaluation.
            freeResources();
            getRuleData(ruleDatas);
            isDirtyData = false;
        }
        // A fresh result node on each run; evaluate(RuleData) adds one component per pair to it.
        ruleResultNode = new RuleResultNode(this, neoWorld);
        for (RuleData data : ruleDatas) {
            calculate(data);
            setVisible(data, visualise.get());
            boolean ok = evaluate(data);
            data.setStatus(ok ? Status.GREEN : Status.RED);
            allOk &= ok;
            anyData = true;
        }

        // No pairs gives UNKNOWN rather than GREEN; otherwise a single failing pair turns the
        // whole rule RED.
        status.forceSet(anyData ? (allOk ? Status.GREEN : Status.RED) : Status.UNKNOWN);
        return status.get();
    }

    private boolean isDataDirty() {
        return isDirtyData || ruleDatas.isEmpty();
    }

    /**
     * Only empties the ancestor map; evaluate calls it just before rebuilding the pairs, so keys
     * for old pairs do not linger.
     */
    public void freeResources() {
        pairToAncestorMap.clear();
    }

    /**
     * Compares the distance that calculate stored with the threshold and records a message, so it
     * must run after calculate for the same data.
     */
    private boolean evaluate(RuleData data) {

        float actualDist = data.getRDComponent(DistanceRDComponent.class).result.getDistance();
        float requiredDist = (float) UnitConverter.convertToMetric(distanceValue.get());

        // Example with a converted threshold of 2.0: a measured 1.5 fails under MIN and passes
        // under MAX, and a measured 2.0 passes under both because the bounds are inclusive.
        boolean ok = isOk(actualDist, requiredDist);

        String message = "The distance of " + RuleWorldUtils.convertDistanceToUnitSize(actualDist);
        if (ok) {
            // The success wording is the same for MIN and MAX.
            message += " is between the given distance range.";
        } else {
            message += " must be ";
            if (cardinalityType.get() == CardinalityType.MIN) {
                message += "greater than ";
            } else {
                message += "less than ";
            }
            message += RuleWorldUtils.convertDistanceToUnitSize(UnitConverter.convertToMetric(distanceValue.get()));
        }

        addRuleResultComponent(ok, data, message);
        return ok;
    }

    /**
     * Both bounds are inclusive.
     */
    private boolean isOk(float actualDist, float requiredDist) {
        switch (cardinalityType.get()) {
            case MAX:
                return actualDist <= requiredDist;
            case MIN:
                return actualDist >= requiredDist;
        }
        return false;
    }

    /**
     * Destroys and discards the previous RuleData before searching, so old entries are destroyed
     * before they are replaced.
     */
    private void getRuleData(List<RuleData> ruleDatas) {
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();

        // The last argument is true when the optional-tag count is NONE.
        NeoTagSearchData t1Targ = new NeoTagSearchData(target1TagRequired.get(), target1TagOptional.get(), numMatchingOptionalTarget1Tags.get(), numMatchingOptionalTarget1Tags.get() == NeoTagSearchData.TagCount.NONE);
        NeoTagSearchData t2Targ = new NeoTagSearchData(target2TagRequired.get(), target2TagOptional.get(), numMatchingOptionalTarget2Tags.get(), numMatchingOptionalTarget2Tags.get() == NeoTagSearchData.TagCount.NONE);

        // If either target has no tags, the list stays empty and the rule reports UNKNOWN.
        if (t1Targ.isTagsEmpty() || t2Targ.isTagsEmpty()) { return; }

        List<Pair<NeoObject, NeoObject>> pairs;
        // IndividualObjects and T1AndT2HasSameAncestor both use the plain pair search; filterPairs
        // leaves the list unchanged for IndividualObjects.
        if (t1t2relationship.get() == T1T2Relationship.IndividualObjects || t1t2relationship.get() == T1T2Relationship.T1AndT2HasSameAncestor) {
            pairs = new NeoTagPairSearch(t1Targ, t2Targ, neoWorld).search();

            filterPairs(pairs);
        } else {                //T2IsChild
            // T2IsChild pairs bypass filterPairs, so pairToAncestorMap gets no entries for them.
            pairs = new NeoTagPairSearch(t1Targ, t2Targ, neoWorld).searchForChildren();
        }

        for (Pair<NeoObject, NeoObject> pair : pairs) {
            ruleDatas.add(createRuleData(pair));
        }
    }

    // remove pairs whose targets do not share an ancestor matching the ancestor tags
    private void filterPairs(List<Pair<NeoObject, NeoObject>> pairs) {

        // Each pair is checked against every ancestor found; when a pair lies under several
        // matching ancestors, the last one checked is the one kept in the map.
        if (t1t2relationship.get() == T1T2Relationship.T1AndT2HasSameAncestor) {
            List<Pair<NeoObject, NeoObject>> pairsRemove = new ArrayList<>();

            NeoTagSearchData ancestorTag = new NeoTagSearchData(ancestorTagRequired.get(), ancestorTagOptional.get(), numMatchingOptionalAncestorTags.get(), numMatchingOptionalAncestorTags.get() == NeoTagSearchData.TagCount.NONE);
            List<NeoObject> ancestorObjs = new NeoTagSingleSearch(ancestorTag, neoWorld).search();

            for (Pair<NeoObject, NeoObject> pair : pairs) {
                NeoObject t1 = pair.getFirst();
                NeoObject t2 = pair.getSecond();

                // hasAncestors stays true only while no ancestor contains both targets, and a true
                // value marks the pair for removal.
                boolean hasAncestors = true;
                for (NeoObject ancestor : ancestorObjs) {
                    SimulationObject ancestorSimObj = ancestor.getSimulationObject();
                    if (t1.isChildOf(ancestorSimObj) && t2.isChildOf(ancestorSimObj)) {
                        hasAncestors = false;
                        pairToAncestorMap.put(pair, ancestor);
                    }
                }
                if (hasAncestors) {
                    pairsRemove.add(pair);
                }
            }
            // Removal happens after the loop, so the list is not modified while it is being
            // iterated.
            for (Pair<NeoObject, NeoObject> pair : pairsRemove) {
                pairs.remove(pair);
            }
        }
    }

    /**
     * Builds a RuleData for the pair with a DistanceRDComponent; setDataLoader(this) links it to
     * loadRuleData, which builds the visualisation from that component's result.
     */
    private RuleData createRuleData(Pair<NeoObject, NeoObject> pair)
    {
        RuleData ruleData = NeoRuleData.createMinimalRuleData(pair);
        ruleData.addRDComponent(DistanceRDComponent.class);
        ruleData.setDataLoader(this);

        return ruleData;
    }

    // calculate and add distance result
    private void calculate(RuleData data)
    {
        // The result is replaced on every evaluation and then axis-restricted before
        // evaluate(RuleData) reads it.
        data.getRDComponent(DistanceRDComponent.class).result = getDistanceResult(data);
        lockAxisForResult(data.getRDComponent(DistanceRDComponent.class).result, data.getPair());
        data.setStatus(Status.UNKNOWN);
    }

    /**
     * There are three cases. When both targets are NEAREST, the world utility does all the work.
     * When only one is NEAREST, the distance runs from that object to the other target's fixed
     * point. When neither is, the distance is the straight segment between the two fixed points.
     */
    private DistanceResult getDistanceResult(RuleData ruleData) {
        PointCardinalityType t1Point = target1Point.get();
        PointCardinalityType t2Point = target2Point.get();

        Vec3 t1P = new Vec3();
        NeoObject t1 = ruleData.getPair().getFirst();
        Vec3 t2P = new Vec3();
        NeoObject t2 = ruleData.getPair().getSecond();

        boolean t1NearestPoint = (t1Point == PointCardinalityType.NEAREST);
        boolean t2NearestPoint = (t2Point == PointCardinalityType.NEAREST);
        // both nearest
        if (t1NearestPoint && t2NearestPoint)		{
            return neoWorld.getUtils().getDistance(t1, t2, "", "");
        }
        // t2 uses a fixed point
        if (!t2NearestPoint) {
            t2P.set(getPoint(t2, t2Point));
        }
        // t1 uses a fixed point
        if (!t1NearestPoint) {
            t1P.set(getPoint(t1, t1Point));
        }
        // one nearest: distance from that object to the other's fixed point; otherwise between both fixed points
        if (t1NearestPoint || t2NearestPoint) {
            // Example: target1 NEAREST with target2 FRONT measures from t1 to t2's
            // front-top-centre point in world space.
            return neoWorld.getUtils().getDistance((t1NearestPoint) ? t1 : t2, "", t1NearestPoint ? t2P : t1P);
        } else {
            DistanceResult distResult = new DistanceResult();
            distResult.set(t1P, t2P);
            return distResult;
        }

    }

    /**
     * Maps CENTER_FRONT and FRONT to model points in world coordinates; NEAREST leaves the new
     * Vec3 unchanged, and the caller passes only fixed-point types here.
     */
    private Vec3 getPoint(NeoObject neoObject, PointCardinalityType pointCardinality)     {
        Vec3 point = new Vec3();
        switch(pointCardinality) {
            case CENTER_FRONT:
                point.set(neoObject.getPointWorld(ModelPoint.Point.FRONT_CENTER));
                break;
            case FRONT:
                point.set(neoObject.getPointWorld(ModelPoint.Point.FRONT_TOP_CENTER));
                break;
            case NEAREST:		//shouldn't need to be here

        }
        return point;
    }

    /**
     * For relationships with an ancestor, the two points are moved into that ancestor's frame,
     * restricted there and moved back, so the restriction follows the ancestor's own axes rather
     * than the world's.
     */
    private void lockAxisForResult(DistanceResult result, Pair<NeoObject, NeoObject> pair) {
        NeoObject ancestorObj = null;
        boolean hasAncestor = false;

        if (t1t2relationship.get() == T1T2Relationship.T1AndT2HasSameAncestor || t1t2relationship.get() == T1T2Relationship.T2IsChild) {
            ancestorObj = pairToAncestorMap.get(pair);
            // Falls back to the first target when no ancestor is recorded, as happens for
            // T2IsChild, since filterPairs fills the map only for the same-ancestor relationship.
            if (ancestorObj == null) {
                ancestorObj = pair.getFirst();
            }

            transformDistanceResultToNeoObjSpace(result, ancestorObj, true);
            hasAncestor = true;
        }

        applyAxisRestriction(result);

        if (hasAncestor) {
            transformDistanceResultToNeoObjSpace(result, ancestorObj, false);
        }
    }

    /**
     * Uses the world transform as it is to go from local to world space, and its inverse to go
     * from world to local space.
     */
    private void transformDistanceResultToNeoObjSpace(DistanceResult result, NeoObject neoObject, boolean shouldInvert) {
        Mat4 t = neoObject.getSimulationObject().getTransform().getWorldTransform();

        // For objects flagged isFixUpAxis, the x Euler angle is zeroed first, so rotation about x
        // does not affect the frame.
        if (neoObject.isFixUpAxis()) {
            Vec3 eu = t.getEulerDeg();
            eu.x = 0f;
            t.setEulerDeg(eu);
        }
        if (shouldInvert) {
            t.invert();
        }
        transformDistanceResultToSpace(result, t);
    }

    private void transformDistanceResultToSpace(DistanceResult result, Mat4 mat) {
        Vec3 p1 = result.getP1();
        Vec3 p2 = result.getP2();

        mat.transformAsPoint(p1);
        mat.transformAsPoint(p2);

        result.set(p1, p2);
    }

    // flatten the axes not included in the restriction
    private void applyAxisRestriction(DistanceResult result) {
        Vec3 p1 = result.getP1();
        Vec3 p2 = result.getP2();

        // Copying p2's excluded coordinates into p1 zeroes the difference on those axes. Example:
        // with X, p1 (1,2,3) and p2 (4,5,6) make p1 (1,5,6), leaving only the x gap of 3.
        switch(axisRestriction.get()) {
            case X:
                p1.y = p2.y;
                p1.z = p2.z;
                break;
            case XY:
                p1.z = p2.z;
                break;
            case XZ:
                p1.y = p2.y;
                break;
            case Y:
                p1.x = p2.x;
                p1.z = p2.z;
                break;
            case YZ:
                p1.x = p2.x;
                break;
            case Z:
                p1.x = p2.x;
                p1.y = p2.y;
                break;
            // XYZ lands here and leaves both points unchanged.
            default:
                break;

        }

        result.set(p1, p2);
    }

    public void setAllVisible() {
        for (RuleData data : ruleDatas) {
            setVisible(data, visualise.get());
        }
    }

    public void setVisible(RuleData data, boolean value) {
        data.setVisible(value);
    }

    @Override
    public void destroy() {
        // ruleDatas is cleared after destroying, so a later evaluate sees an empty list as dirty
        // and rebuilds it.
        super.destroy();
        NeoRuleData.destroyAll(ruleDatas);
        ruleDatas.clear();
    }

    @Override
    public void loadRuleData(RuleData ruleData) {
        // Depends on calculate having stored a result and on neoWorld having been set by evaluate.
        ruleData.setResultVisualisation(new DistanceVisualisation(ruleData.getRDComponent(DistanceRDComponent.class).result, neoWorld.getVisualisationBg()));
    }

    /**
     * Changes to tags, relationship, points or axis mark the data dirty, so the pairs are rebuilt
     * on the next evaluate. Cardinality and distance feed only the comparison, so they reset
     * statuses without a rebuild.
     */
    protected void ownerPropertyChange(PropertyChangeEvent evt)
    {
        boolean dataChanged = false;
        if (evt.getSource() == visualise) {
            setAllVisible();
        } else if (evt.getSource() == target1TagRequired || evt.getSource() == target1TagOptional || evt.getSource() == numMatchingOptionalTarget1Tags) {
            isDirtyData = true;
            dataChanged = true;
        } else if (evt.getSource() == target2TagRequired || evt.getSource() == target2TagOptional || evt.getSource() == numMatchingOptionalTarget2Tags) {
            isDirtyData = true;
            dataChanged = true;
        } else if (evt.getSource() == ancestorTagRequired || evt.getSource() == ancestorTagOptional || evt.getSource() == numMatchingOptionalAncestorTags) {
            isDirtyData = true;
            dataChanged = true;
        } else if (evt.getSource() == t1t2relationship) {
            // Ancestor tags are editable only for T1AndT2HasSameAncestor, the one relationship
            // whose search reads them.
            boolean ret = t1t2relationship.get() != T1T2Relationship.T1AndT2HasSameAncestor;
            ancestorTagRequired.setReadOnly(ret);
            ancestorTagOptional.setReadOnly(ret);
            numMatchingOptionalAncestorTags.setReadOnly(ret);
            isDirtyData = true;
            dataChanged = true;
        } else if (evt.getSource() == target1Point || evt.getSource() == target2Point) {
            isDirtyData = true;
            dataChanged = true;
        } else if (evt.getSource() == axisRestriction) {
            isDirtyData = true;
            dataChanged = true;
        } else if (evt.getSource() == cardinalityType) {
            dataChanged = true;
        } else if (evt.getSource() == distanceValue) {
            dataChanged = true;
        }

        // Statuses stay UNKNOWN until the next evaluate recomputes them; a visualise change does
        // not reset them.
        if (dataChanged) {
            status.forceSet(Status.UNKNOWN);
            NeoRuleData.setStatusAll(ruleDatas, Status.UNKNOWN);
        }
    }

    /**
     * T2IsChild uses the children search; T1AndT2HasSameAncestor keeps only pairs that sit under a
     * common tagged ancestor.
     */
    public enum T1T2Relationship {
        IndividualObjects, T2IsChild, T1AndT2HasSameAncestor;
    }

    public enum PointCardinalityType {
        FRONT, NEAREST, CENTER_FRONT;
    }

    public enum Axis {
        XYZ, XY, YZ, XZ, X, Y, Z;
    }

    public enum CardinalityType {
        MIN, MAX;
    }
}
