/*
 * Builds rule data that link manikin points on the source object to manikin points on each rule
 * target, with a manikin visualisation at each end. With a predefined position, each unordered
 * pair of distinct points gets one copy of the target rule data. The pairs are remembered in a map
 * that lasts across calls until reset clears it. For every other position, the targets' own rule
 * data receive default-position manikins at both ends.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;

/**
 * Rule data list generator for rule data from ManikinPoints on the manikin Neo object to other manikin points of the manikin Neo Object connected by rule
 */
public class ManikinToManikinGenerator implements ManikinRuleDataListGenerator {
    /**
     * Symmetric record of pairs already made: when point A is linked to B, B is also linked to A.
     * It outlives a single generateList call, so a pair produced earlier is not produced again
     * until reset clears it.
     */
    private final Map<NeoObject, List<NeoObject>> manikinToManikinMap = new HashMap<>();

    @Override
    public RuleData[] generateList(ManikinRuleDataInfo ruleDataInfo, ManikinRuleDataInfo.ManikinPosition manikinPosition) {
        List<RuleData> list = new ArrayList<>();

        // Only PREDEFINED_POSITION uses the individual manikin points; every other position takes
        // the default-position path.
        if(manikinPosition == ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION) {
            fillListPreDefManikinPositions(list, ruleDataInfo);
        }else {
            fillListProceduralManikinPositions(list, ruleDataInfo);
        }

        return list.toArray(new RuleData[list.size()]);
    }

    @Override
    public void reset() {
        manikinToManikinMap.clear();
    }

    private boolean fillListPreDefManikinPositions(List<RuleData> list, ManikinRuleDataInfo ruleDataInfo) {
        NeoObject fromNeoObject = ruleDataInfo.from;
        ManikinSystem.ManikinId manikinId = ruleDataInfo.manikinId;

        for(NeoObject fromManikinPoint : fromNeoObject.getManikinPoints()) {
            ManikinVisualisation fromManikinVisualisation = fromNeoObject.getManikinAtDefinedPosition(fromManikinPoint, manikinId);
            // The target rule data are fetched again for each source point and act as templates
            // here; only copies of them go into the list.
            RuleData[] ruleDataArray = ruleDataInfo.getToAsList();
            if(manikinToManikinMap.get(fromManikinPoint) == null) {
                manikinToManikinMap.put(fromManikinPoint, new ArrayList<>());
            }
            for(RuleData ruleData : ruleDataArray) {
                NeoObject toNeoObject = ruleData.getPair().getSecond();
                for(NeoObject toManikinPoint : toNeoObject.getManikinPoints()) {
                    // This reference comparison keeps a point from being paired with itself when
                    // the same point appears on both sides.
                    if(fromManikinPoint != toManikinPoint ) {
                        if(manikinToManikinMap.get(fromManikinPoint) == null) {
                            manikinToManikinMap.put(fromManikinPoint, new ArrayList<>());
                        }
                        if(manikinToManikinMap.get(toManikinPoint) == null) {
                            manikinToManikinMap.put(toManikinPoint, new ArrayList<>());
                        }
                        // Both directions are checked so that each pair is made once in total.
                        // Example: for source point P and target point Q, the first visit records
                        // P→Q and Q→P and adds one copy. A later visit with Q as source and P as
                        // target finds Q→P and adds nothing.
                        if(!manikinToManikinMap.get(fromManikinPoint).contains(toManikinPoint) && !manikinToManikinMap.get(toManikinPoint).contains(fromManikinPoint)) {
                            manikinToManikinMap.get(fromManikinPoint).add(toManikinPoint);
                            manikinToManikinMap.get(toManikinPoint).add(fromManikinPoint);
                            // The target end uses the manikin placed at the target's own point,
                            // and the source end uses the one fetched for the current source
                            // point.
                            ManikinVisualisation toManikinVisualisation = toNeoObject.getManikinAtDefinedPosition(toManikinPoint, manikinId);
                            RuleData ruleDataCopy = ruleData.createCopy(true);
                            ruleDataCopy.setFromVisualisation(fromManikinVisualisation);
                            ruleDataCopy.setToVisualisation(toManikinVisualisation);
                            list.add(ruleDataCopy);
                        }
                    }
                }
                // The template is destroyed once its copies are made, so the returned array holds
                // copies only.
                ruleData.destroy();
            }
        }
        return list.size() > 0;
    }

    private boolean fillListProceduralManikinPositions(List<RuleData> list, ManikinRuleDataInfo ruleDataInfo) {
        NeoObject fromNeoObject = ruleDataInfo.from;
        ManikinSystem.ManikinId manikinId = ruleDataInfo.manikinId;
        RuleData[] ruleDataArray = ruleDataInfo.getToAsList();

        // One default-position manikin is shared as the source end of every target rule data;
        // those rule data are changed in place and returned as they are.
        ManikinVisualisation fromManikinVisualisation = fromNeoObject.getManikinAtDefaultPosition(manikinId);
        for(RuleData ruleData : ruleDataArray) {
            ruleData.setFromVisualisation(fromManikinVisualisation);
            NeoObject toNeoObject = ruleData.getPair().getSecond();
            ruleData.setToVisualisation(toNeoObject.getManikinAtDefaultPosition(manikinId));
        }
        Collections.addAll(list, ruleDataArray);

        return list.size() > 0;
    }
}
