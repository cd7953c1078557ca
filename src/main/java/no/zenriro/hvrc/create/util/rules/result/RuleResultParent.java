/*
 * Extends a rule result with an ordered, index-addressed list of child results and an errors-only
 * display switch.
 */
package no.zenriro.hvrc.create.util.rules.result;

public interface RuleResultParent extends RuleResult {
    void addRuleResult(RuleResult ruleResult);
    int getNumberOfChildResults();
    RuleResult getChildResult(int idx);
    boolean isEmpty();
    void onlyVisualiseErrors(boolean visualiseErrors);
}
