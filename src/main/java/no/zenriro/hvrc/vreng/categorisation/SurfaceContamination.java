/*
 * Holds one surface contamination measurement and recomputes its SpecificActivity through forceSet
 * whenever activity, area or effectiveness changes.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.beans.PropertyChangeEvent;
import java.util.Date;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

/**
 * Represents an observation.
 *
 */
public class SurfaceContamination extends SimulationComponent {

	public final Property<String> status = addObjectProperty("Status", "");
	public final Property<String> source = addObjectProperty("Source", "");
	public final Property<Vec3> location = addObjectProperty("Location", new Vec3());
	public final Property<Date> time = addObjectProperty("Time", new Date());
	public final Property<Double> area = addObjectProperty("Area", 0.0d);
	public final Property<Double> effectiveness = addObjectProperty("Effectiveness", 100.0d);
	public final Property<Double> activity = addObjectProperty("Activity", 0.0d);
	// Is calculated from activity, area and effectiveness
	@ReadOnly
	public final Property<Double> specificActivity = addObjectProperty("SpecificActivity", 0.0d);
	public final Property<Double> error = addObjectProperty("Error", 0.0d);

	@Override
	protected void propertyChange(PropertyChangeEvent e) {
		if (e.getSource() == activity || e.getSource() == area || e.getSource() == effectiveness) {
			// Effectiveness is divided by 100 as a percentage. Activity 50 on area 2 at
			// effectiveness 100 gives 50 / (100 * 2 / 100) = 25, and at effectiveness 50 gives 50.
			// An area or effectiveness of 0 yields infinity or NaN rather than an exception.
			specificActivity.forceSet(activity.get() / (effectiveness.get() * area.get() / 100));
		}
	}

}
