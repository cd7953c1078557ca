/*
 * Component holding a material name and four numeric quantities, defaulting to empty or 0.0; it is
 * listed in FilterParameters.getDecomTypes, so its property names are offered by the filter.
 */
package no.zenriro.hvrc.vreng.categorisation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class PhysicalProperties extends SimulationComponent {

	public final Property<String> material = addObjectProperty("Material", "");
	public final Property<Double> density = addObjectProperty("Density", 0.0);
	public final Property<Double> volume = addObjectProperty("Volume", 0.0);
	public final Property<Double> surface = addObjectProperty("Surface", 0.0);
	public final Property<Double> weight = addObjectProperty("Weight", 0.0);

}
