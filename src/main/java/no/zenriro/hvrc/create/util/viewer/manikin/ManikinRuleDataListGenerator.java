package no.zenriro.hvrc.create.util.viewer.manikin;

import no.zenriro.hvrc.create.util.rules.RuleData;

/**
 * Helper interface for extracting rule data. Calling generateList should return appropriate rule
 * datas for the selection specified. When done, call reset.
 * 
 */
public interface ManikinRuleDataListGenerator {

  /**
   * Returns the rule data for the given info with the manikin placed as the given position says.
   * Call reset when done with a selection.
   */
  public RuleData[] generateList(ManikinRuleDataInfo manikinRuleDataInfo, ManikinRuleDataInfo.ManikinPosition manikinPosition);

  public void reset();
}
