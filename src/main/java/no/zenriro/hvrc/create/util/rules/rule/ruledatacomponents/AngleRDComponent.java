/*
 * Holds an angle result and a rule status as rule data, starting with a new AngleResult and
 * UNKNOWN status.
 */
package no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents;

import no.zenriro.hvrc.create.util.rules.RDComponent;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.calc.AngleResult;

public class AngleRDComponent extends RDComponent {
    public AngleResult angleResult = new AngleResult();
    public Rule.Status status = Rule.Status.UNKNOWN;
}
