/*
 * Extends the rule set with a public map from guidelines to their rules.
 */
package no.zenriro.hvrc.create.util.guideline;

import java.util.HashMap;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleSet;

public class GuidelineRuleSet extends RuleSet {

    /**
     * Keys match by object identity, since Guideline overrides neither equals nor hashCode.
     */
    public HashMap<Guideline, Rule> guidelineRuleHashMap = new HashMap<Guideline, Rule>(); 
	
}
