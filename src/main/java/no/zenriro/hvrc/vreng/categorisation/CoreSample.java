/*
 * Simulation component recording one core sample's location, depths, time, size and measured
 * activity. specificActivity is read-only and derived: whenever activity or size changes,
 * propertyChange writes activity divided by size into it with forceSet.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.beans.PropertyChangeEvent;
import java.util.Date;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.ReadOnly;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class CoreSample extends SimulationComponent {
	public final Property<String> status = addObjectProperty("Status", "");
	public final Property<String> source = addObjectProperty("Source", "");
	public final Property<Vec3> location = addObjectProperty("Location", new Vec3());
	
	public final Property<Double> intendedDepth = addObjectProperty("IntendedDepth", 0d);
	public final Property<Double> actualDepth = addObjectProperty("ActualDepth", 0d);
	public final Property<String> reasonForDeviationInDepth = addObjectProperty("ReasonForDeviationInDepth", "");
	
	/**
	 * Defaults to the moment the component is constructed.
	 */
	public final Property<Date> time = addObjectProperty("Time", new Date());
	public final Property<Double> size = addObjectProperty("Size", 1d);
	public final Property<Double> activity = addObjectProperty("Activity", 0d);
	@ReadOnly 
	public final Property<Double> specificActivity = addObjectProperty("SpecificActivity", 0d);
	
	public final Property<Double> error = addObjectProperty("Error", 0d);
	
	@Override
	protected void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource()==activity || evt.getSource()==size) {
			// Activity 10 over size 2 gives 5. A size of 0 gives an infinite or NaN value, since
			// this is double division and throws nothing.
			specificActivity.forceSet(activity.get()/size.get());
		}
	}
}
