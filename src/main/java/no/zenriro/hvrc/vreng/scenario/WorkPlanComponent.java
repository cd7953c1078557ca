/*
 * Declares six string properties, each empty by default and registered through addObjectProperty
 * under its display name. The class adds no logic of its own beyond what it inherits from
 * SimulationComponent.
 */
package no.zenriro.hvrc.vreng.scenario;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class WorkPlanComponent extends SimulationComponent {
	public final Property<String> description = addObjectProperty("Description", "");
	public final Property<String> documentation = addObjectProperty("Documentation", "");
	public final Property<String> explanation = addObjectProperty("Explanation", "");
	public final Property<String> riskEvaluation = addObjectProperty("RiskEvaluation", "");
	public final Property<String> precautions = addObjectProperty("Precautions", "");
	public final Property<String> durationUncertainty = addObjectProperty("DurationUncertainty", "");
}
