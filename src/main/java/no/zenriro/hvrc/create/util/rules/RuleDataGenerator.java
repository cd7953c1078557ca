/*
 * Factory contract that builds one RuleData from a from-object and a to-object.
 */
package no.zenriro.hvrc.create.util.rules;

import no.zenriro.hvrc.create.util.viewer.world.NeoObject;

public interface RuleDataGenerator {
	
	public RuleData createRuleData(NeoObject from, NeoObject to);

}
