/*
 * Callback for a changed rule selection, passing the rule and its result.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;

public interface RuleListener
{
    void selectionChanged(Rule rule, RuleResult ruleResult);
}
