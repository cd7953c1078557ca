/*
 * Holds a single distance result as rule data, allocated when the component is created.
 */
package no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents;

import no.zenriro.hvrc.create.util.rules.RDComponent;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;

public class DistanceRDComponent extends RDComponent {
    public DistanceResult result = new DistanceResult();
}
