/*
 * Holds one volume sample and recomputes SpecificActivity as activity per unit size whenever
 * activity or size changes.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.beans.PropertyChangeEvent;
import java.util.Date;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class VolumeSample extends SimulationComponent {

	public final Property<String> status = addObjectProperty("Status", "");
	public final Property<String> source = addObjectProperty("Source", "");
	public final Property<Vec3> location = addObjectProperty("Location", new Vec3());
	public final Property<Double> intendedDepth = addObjectProperty("IntendedDepth", 0.0d);
	public final Property<Double> actualDepth = addObjectProperty("ActualDepth", 0.0d);
	public final Property<String> reasonForDeviationInDepth = addObjectProperty("ReasonForDeviationInDepth", "");
	public final Property<Date> time = addObjectProperty("Time", new Date());
	public final Property<Double> size = addObjectProperty("Size", 1.0d);
	public final Property<Double> activity = addObjectProperty("Activity", 0.0d);
	// Is calculated from activity and size
	@ReadOnly
	public final Property<Double> specificActivity = addObjectProperty("SpecificActivity", 0.0d);
	public final Property<Double> error = addObjectProperty("Error", 0.0d);

	@Override
	protected void propertyChange(PropertyChangeEvent e) {
		if (e.getSource() == activity || e.getSource() == size) {
			// Activity 30 with size 1.5 gives 20, and the default size of 1.0 leaves activity
			// unchanged. A size of 0 yields infinity or NaN instead of throwing.
			specificActivity.forceSet(activity.get() / (size.get()));
		}
	}

}
