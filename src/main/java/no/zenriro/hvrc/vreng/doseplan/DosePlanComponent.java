/*
 * Simulation component that carries a single dose plan model as an object property, starting with
 * an empty model.
 */
package no.zenriro.hvrc.vreng.doseplan;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class DosePlanComponent extends SimulationComponent {
    public final Property<DosePlanModel> dosePlanModel = addObjectProperty("DosePlanModel", new DosePlanModel());

}
