/*
 * Contract for supplying the RuleData items that can be offered for picking.
 */
package no.zenriro.hvrc.create.util.rules;

import java.util.List;

public interface PickableRuleDataVisualisations {

	public List<RuleData> getPickableVisualisations();

}
