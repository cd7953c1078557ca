/*
 * Four activity values defaulting to 0.0, plus a check for any positive one; as a
 * DefaultPropertyOwner rather than a SimulationComponent, it is not among the filter's types.
 */
package no.zenriro.hvrc.vreng.categorisation;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public class RadiologicalProperties extends DefaultPropertyOwner {

	public final Property<Double> activityConcentration = addObjectProperty("ActivityConcentration", 0.0);

	public final Property<Double> surfaceActivityConcentration = addObjectProperty("SurfaceActivityConcentration", 0.0);

	public final Property<Double> activity = addObjectProperty("Activity", 0.0);

	public final Property<Double> surfaceActivity = addObjectProperty("SurfaceActivity", 0.0);
	
	/**
	 * True when any value is above zero; the checks stop at the first positive one.
	 */
	public boolean isContaminated() {
		return activity.get() > 0 ||
			activityConcentration.get() > 0 ||
			surfaceActivity.get() > 0 ||
			surfaceActivityConcentration.get() > 0;
	}

}
