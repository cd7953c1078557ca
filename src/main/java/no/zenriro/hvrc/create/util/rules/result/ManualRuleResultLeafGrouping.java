/*
 * Holds a group of rule results whose status and display name are set by the caller rather than
 * derived from the children. Its display text joins the inherited group name and the display name.
 */
package no.zenriro.hvrc.create.util.rules.result;

import no.zenriro.hvrc.create.util.rules.Rule;

/**
 * Group of multiple RuleResultLeaf with set display name and status for arbitrary grouping from a RuleResultNode
 */
public class ManualRuleResultLeafGrouping extends RuleResultLeafGrouping {

    private Rule.Status status = Rule.Status.UNKNOWN;
    private String displayName = "";

    public ManualRuleResultLeafGrouping(String name) {
        super(name);
    }

    public void setStatus(Rule.Status status) {
        this.status = status;
    }

    @Override
    public Rule.Status getStatus() {
        return status;
    }

    @Override
    public String getDisplayText() {
        return toString();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString(){
        // With the default empty display name, a group named "g" shows as "g: ".
        return super.toString()  +": "+ displayName;
    }

}
