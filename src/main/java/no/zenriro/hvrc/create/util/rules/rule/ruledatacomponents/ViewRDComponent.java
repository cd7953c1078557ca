/*
 * Holds a view cone and a rule status as rule data, starting with a new cone and UNKNOWN status.
 */
package no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents;

import no.zenriro.hvrc.create.util.rules.RDComponent;
import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.measure.viewcone.ViewCone;

public class ViewRDComponent extends RDComponent {
    public ViewCone viewCone = new ViewCone();
    public Rule.Status status = Rule.Status.UNKNOWN;
}
