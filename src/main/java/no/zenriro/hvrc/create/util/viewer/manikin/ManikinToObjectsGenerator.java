/*
 * Sets manikin visualisations as the source end of rule data that link a manikin object to other
 * objects. For a predefined position, each manikin point accepted by the optional evaluator
 * becomes a source for the target rule data. The results are then grouped by the substitute object
 * behind each point and filtered by person tags; if nothing survives, the default-position path
 * runs instead. Directly-in-front and fixed-center positions skip the points and use a dynamic or
 * default manikin. The point-to-target map lasts between calls until reset, so a point is not set
 * as source for the same target twice.
 */
package no.zenriro.hvrc.create.util.viewer.manikin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.core.tags.TagUtils;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.rule.RuleWorldUtils;
import no.zenriro.hvrc.create.util.rules.rule.nureg.NuregTags;
import no.zenriro.hvrc.create.util.rules.tags.search.SearchUtils;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinSubstituteVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Rule data list generator for rule data from ManikinPoints on the manikin Neo object to objects connected by rule
 */
public class ManikinToObjectsGenerator implements ManikinRuleDataListGenerator {
    /**
     * Maps each manikin point to the target objects it has already been made the source for. The
     * static predefined path receives this map as a parameter.
     */
    private final Map<NeoObject, List<NeoObject>> manikinToObjectMap = new HashMap<>();

    @Override
    public RuleData[] generateList(ManikinRuleDataInfo ruleDataInfo, ManikinRuleDataInfo.ManikinPosition manikinPosition) {
        List<RuleData> list = new ArrayList<>();

        if(manikinPosition == ManikinRuleDataInfo.ManikinPosition.PREDEFINED_POSITION) {
            // A false result means no rule data survived the person-tag filter, so the targets
            // fall back to the default-position manikin.
            if(!fillListPreDefManikinPositions(list, ruleDataInfo, manikinToObjectMap)) {
                fillListProceduralManikinPositions(list, ruleDataInfo, false);
            }
        }else if(manikinPosition == ManikinRuleDataInfo.ManikinPosition.DIRECTLY_IN_FRONT_OF_CHILD || manikinPosition == ManikinRuleDataInfo.ManikinPosition.FIXED_CENTER) {
            fillListProceduralManikinPositions(list, ruleDataInfo, manikinPosition == ManikinRuleDataInfo.ManikinPosition.DIRECTLY_IN_FRONT_OF_CHILD);
        }

        return list.toArray(new RuleData[list.size()]);
    }

    @Override
    public void reset() {
        manikinToObjectMap.clear();
    }

    private static boolean fillListPreDefManikinPositions(List<RuleData> list, ManikinRuleDataInfo ruleDataInfo, Map<NeoObject, List<NeoObject>> manikinToObjectMap) {
        NeoObject fromNeoObject = ruleDataInfo.from;
        ManikinSystem.ManikinId manikinId = ruleDataInfo.manikinId;

        for(NeoObject manikinPoint : fromNeoObject.getManikinPoints()) {
            // A null evaluator accepts every manikin point.
            if(ruleDataInfo.manikinPointEvaluator == null || ruleDataInfo.manikinPointEvaluator.test(manikinPoint)) {
                if(manikinToObjectMap.get(manikinPoint) == null) {
                    manikinToObjectMap.put(manikinPoint, new ArrayList<>());
                }
                ManikinVisualisation manikinVisualisation = fromNeoObject.getManikinAtDefinedPosition(manikinPoint, manikinId);
                RuleData[] ruleDataArray = ruleDataInfo.getToAsList();
                for(RuleData ruleData : ruleDataArray) {
                    // A point becomes a rule data's source only the first time it meets that
                    // target. The whole array is added either way, so entries already seen keep
                    // whatever source they had.
                    if(!manikinToObjectMap.get(manikinPoint).contains(ruleData.getPair().getSecond())) {
                        manikinToObjectMap.get(manikinPoint).add(ruleData.getPair().getSecond());
                        ruleData.setFromVisualisation(manikinVisualisation);
                    }
                }
                Collections.addAll(list, ruleDataArray);
            }
        }

        // Entries whose source is not a substitute visualisation never enter this map, so they
        // drop out of the result.
        Map<NeoObject, List<RuleData>> manikinToObject = getAsFilteredMap(list);

        List<RuleData> filtered = filter(manikinToObject);
        list.clear();
        list.addAll(filtered);

        return list.size() > 0;
    }

    /**
     * Groups rule data by the object their substitute source visualisation stands for, skipping
     * rule data with any other kind of source. The map is a HashMap, so the order of the groups,
     * and hence of the filtered list, is not defined.
     */
    private static Map<NeoObject, List<RuleData>> getAsFilteredMap(Collection<RuleData> list) {
        Map<NeoObject, List<RuleData>> manikinToObject = new HashMap<>();
        for(RuleData ruleData : list) {
            NeoVisualisation ruleDataFromVis = ruleData.getFromVisualisation();
            if(ruleDataFromVis instanceof ManikinSubstituteVisualisation) {
                if(!manikinToObject.containsKey(((ManikinSubstituteVisualisation) ruleDataFromVis).getSubstitute())) {
                    manikinToObject.put(((ManikinSubstituteVisualisation) ruleDataFromVis).getSubstitute(), new ArrayList<>());
                }
                manikinToObject.get(((ManikinSubstituteVisualisation) ruleDataFromVis).getSubstitute()).add(ruleData);
            }
        }
        return manikinToObject;
    }

    private static List<RuleData> filter(Map<NeoObject, List<RuleData>> manikinToObject) {
        List<RuleData> list = new ArrayList<>();

        // filter out those that shouldn't be generated
        if(!manikinToObject.keySet().isEmpty()) {
            String[] personTagArray = NuregTags.getPersonTags();
            // The person tags are joined with spaces into one string for the tag search further
            // down.
            String personTags = TagUtils.combine(personTagArray, " ");
            for(Map.Entry<NeoObject, List<RuleData>> manikinToObjectsEntry : manikinToObject.entrySet()) {
                NeoObject substitute = manikinToObjectsEntry.getKey();

                List<RuleData> ruleDataList = manikinToObjectsEntry.getValue();
                String personTagThatSubstituteHasGot = null;
                // Only the first match in the order returned by getPersonTags is used, even if the
                // substitute carries several person tags.
                for(String personTag : personTagArray) {
                    if(substitute.containsTags(personTag)) {// ok, we have a person tag to look for
                        personTagThatSubstituteHasGot = personTag;
                        break;
                    }
                }

                if(personTagThatSubstituteHasGot != null) {
                    for(RuleData ruleData : ruleDataList) {
                        if(ruleData.getPair().getSecond().containsTags(personTagThatSubstituteHasGot)) {// target has the same kind of person tag, add
                            list.add(ruleData);
                            continue;
                        }
                        // Searches the target's simulation object with the combined person tags. A
                        // non-empty result keeps the rule data even though the target lacks the
                        // substitute's own tag.
                        boolean noObjectsWithPersonTag = SearchUtils.getObjectsContainingTags(Collections.singletonList(ruleData.getPair().getSecond().getSimulationObject()), "", personTags, 0, true).isEmpty();
                        if(!noObjectsWithPersonTag) {// target contains objects with person tags, add
                            list.add(ruleData);
                        }
                    }
                }else {// the substitute has no person tags, add all
                    list.addAll(ruleDataList);
                }
            }
        }
        return list;
    }

    /**
     * Serves the directly-in-front and fixed-center positions and is the fallback of the
     * predefined path. It changes the target rule data in place and adds all of them.
     */
    private static boolean fillListProceduralManikinPositions(List<RuleData> list, ManikinRuleDataInfo ruleDataInfo, boolean directlyInFront) {
        NeoObject fromNeoObject = ruleDataInfo.from;
        ManikinSystem.ManikinId manikinId = ruleDataInfo.manikinId;
        RuleData[] ruleDataArray = ruleDataInfo.getToAsList();

        for(RuleData ruleData : ruleDataArray) {
            if(directlyInFront) {
                // A dynamic manikin is placed in front of the source object using its ManikinInfo,
                // then moved relative to the rule data's object at index 1 with an offset of -1 on
                // x.
                ManikinVisualisation manikinVisualisation = fromNeoObject.getDynamicManikin(manikinId);
                ManikinInfoComponent manikinInfoComponent = manikinVisualisation.neoObject.getSimulationObject().getComponent(ManikinInfoComponent.class);
                ManikinInfo manikinInfo = manikinInfoComponent.manikinInfo.get();
                RuleWorldUtils.positionManikinVisInFront(manikinVisualisation, manikinInfo, fromNeoObject);
                RuleWorldUtils.positionNeoVisRelativeTo(manikinVisualisation, ruleData.getNeoObjectByIndex(1), new Vec3(-1, 0, 0));

                // The pose just computed is stored on the source object, and the action reapplies
                // it when this rule data becomes visible or active. This lets each rule data
                // restore its own placement of the manikin.
                Object transform = fromNeoObject.addManikinTransform(manikinVisualisation.getWorldTransform());
                ruleData.addOnVisibleOrActiveAction(() -> fromNeoObject.applyTransformToManikin(transform, manikinVisualisation));
                ruleData.setFromVisualisation(manikinVisualisation);
            }else {
                // Fixed center gives every rule data the default-position manikin as its source.
                ruleData.setFromVisualisation(fromNeoObject.getManikinAtDefaultPosition(manikinId));
            }
        }

        Collections.addAll(list, ruleDataArray);

        return list.size() > 0;
    }
}
