/*
 * Pairs a line of sight with a rule status as rule data; the line of sight starts null and the
 * status UNKNOWN.
 */
package no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents;

import no.zenriro.hvrc.create.util.rules.RDComponent;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.calc.LineOfSight;

public class LineOfSightRDComponent extends RDComponent {

    public LineOfSight lineOfSight = null;
    public Rule.Status status = Rule.Status.UNKNOWN;

}
