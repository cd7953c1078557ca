package no.zenriro.hvrc.create.util.viewer.manikin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RuleDataGenerator;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.util.Pair;

/**
 * Helper class for storing state when using manikin to generate rule data.
 * 
 * Takes a group of pairs, (1 to many) and can generate a set of RuleData objects. The position of
 * the manikin is determined by the ManikinPosition selected.
 * 
 */
public class ManikinRuleDataInfo {

  public static enum ManikinPosition {
    FIXED_CENTER, DIRECTLY_IN_FRONT_OF_CHILD, PREDEFINED_POSITION;
  }

  public NeoObject from;
  public NeoObject[] to;
  public ManikinSystem.ManikinId manikinId;
  public RuleDataGenerator ruleDataGenerator;

  /**
   * Null by default. Nothing in this class sets or reads it.
   */
  public Predicate<NeoObject> manikinPointEvaluator = null;

  public ManikinRuleDataInfo(NeoObject from, NeoObject[] to, ManikinSystem.ManikinId manikinId,
      RuleDataGenerator ruleDataGenerator) {
    this.from = from;
    // Copies the array so later changes to the caller's array do not alter the targets. A null
    // array throws here.
    this.to = Arrays.copyOf(to, to.length);
    this.manikinId = manikinId;
    this.ruleDataGenerator = ruleDataGenerator;
  }

  /**
   * Builds one RuleData per target, in the order of the targets. An empty target array gives an
   * empty result.
   */
  public RuleData[] getToAsList() {
    List<RuleData> ruleDataList = new ArrayList<>();
    // one rule data per target object
    for (NeoObject to : this.to) {
      ruleDataList.add(ruleDataGenerator.createRuleData(from, to));
    }
    return ruleDataList.toArray(new RuleData[ruleDataList.size()]);
  }


  /**
   * Generates a list of ManikinRuleDatas from a group of pairs. Grouped by from, e.g.: {<A,B><A,D>}
   * will be generated into one ManikinRuleData {from:A, to:[B, D]}
   * 
   * @param ruleDataPairs The pairs to be grouped if there is any with similar from, adds their to's
   *        to the first
   * @param manikinId Is either male or female
   * @param ruleDataGenerator The predicate generator function.
   * @return A list of ManikinRuleDataInfos
   */
  public static List<ManikinRuleDataInfo> toManikinRuleDatas(Collection<Pair<NeoObject, NeoObject>> ruleDataPairs, ManikinSystem.ManikinId manikinId,
      RuleDataGenerator ruleDataGenerator) {
    List<ManikinRuleDataInfo> manikinRuleDataInfos = new ArrayList<>();
    // Each group becomes one info, so every 'from' object appears once in the result.
    List<Pair<NeoObject, List<NeoObject>>> mergedRuleDatas = groupByFirstNeoObj(ruleDataPairs);
    for (Pair<NeoObject, List<NeoObject>> mergeRuleData : mergedRuleDatas) {
      NeoObject from = mergeRuleData.getFirst();
      NeoObject[] toArray = mergeRuleData.getSecond().toArray(new NeoObject[mergeRuleData.getSecond().size()]);
      manikinRuleDataInfos.add(new ManikinRuleDataInfo(from, toArray, manikinId, ruleDataGenerator));
    }
    return manikinRuleDataInfos;
  }

  /**
   * Groups pairs by their first object using its equals and hashCode. Repeated second objects are
   * dropped within a group. For example {<A,B>,<A,D>,<A,B>,<C,B>} gives (A,[B,D]) and (C,[B]). The
   * order of the groups follows HashMap iteration, not input order.
   */
  public static List<Pair<NeoObject, List<NeoObject>>> groupByFirstNeoObj(Collection<Pair<NeoObject, NeoObject>> ruleDataPairs) {
    Map<NeoObject, List<NeoObject>> firstNeoObjGroupMap = new HashMap<>();

    for (Pair<NeoObject, NeoObject> ruleData : ruleDataPairs) {
      NeoObject first = ruleData.getFirst();
      NeoObject second = ruleData.getSecond();
      if (firstNeoObjGroupMap.containsKey(first) == false) {
        firstNeoObjGroupMap.put(first, new ArrayList<>());
      }
      // don't add the same to twice.
      if (firstNeoObjGroupMap.get(first).contains(second) == false) {
        firstNeoObjGroupMap.get(first).add(second);
      }
    }

    List<Pair<NeoObject, List<NeoObject>>> mergeRuleDatas = new ArrayList<>();
    for (Map.Entry<NeoObject, List<NeoObject>> groupEntry : firstNeoObjGroupMap.entrySet()) {
      mergeRuleDatas.add(new Pair<>(groupEntry.getKey(), groupEntry.getValue()));
    }
    return mergeRuleDatas;
  }

}
