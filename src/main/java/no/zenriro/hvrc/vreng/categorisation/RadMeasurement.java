/*
 * Component describing one measurement through nine properties that the filter can search, with
 * Time defaulting to the moment the component is created. The energy spectrum is a plain map, not
 * a property, so it is not among the names the filter offers.
 */
package no.zenriro.hvrc.vreng.categorisation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class RadMeasurement extends SimulationComponent {
	
	/**
	 * Pairs an intended and an actual time with a reason text; the initializer sets both times to
	 * the current time and the reason to empty.
	 */
	public static class Time {
		public Calendar intended;
		public Calendar actual;
		public String reasonForDeviation;
		{
			intended = Calendar.getInstance();
			actual = Calendar.getInstance();
			reasonForDeviation = "";
			
		}
	}

	/**
	 * Same shape for positions, starting with two new Vec3 objects.
	 */
	public static class Location {
		public Vec3 intented;
		public Vec3 actual;
		public String reasonForDeviation;
		{
			intented = new Vec3();
			actual = new Vec3();
			reasonForDeviation = "";
		}
	}

	public final Property<String> status = addObjectProperty("Status", "");

	public final Property<String> source = addObjectProperty("Source", "");

	public final Property<String> location = addObjectProperty("Location", "");
	
	public final Property<Date> time = addObjectProperty("Time", new Date());
	
	public final Property<String> detectorResponseType  = addObjectProperty("DetectorResponeType", "");
	
	public final Property<String> unit = addObjectProperty("Unit", "");
	
	public final Property<Double> errorLimit = addObjectProperty("ErrorLimit", 0.0);
	
	public final Property<Double> measuringResult = addObjectProperty("MeasuringResult", 0.0);
	
	public final Property<Double> error = addObjectProperty("Error", 0.0);
	
	public Map<Double, Double> energySpectrum = new HashMap<>();
	
}
