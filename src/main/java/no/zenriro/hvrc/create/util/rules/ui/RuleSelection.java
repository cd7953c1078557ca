/*
 * Callback for reporting that a rule has been selected or deselected.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import no.zenriro.hvrc.create.util.rules.Rule;

public interface RuleSelection {
    void select(Rule rule, boolean selected);
}
