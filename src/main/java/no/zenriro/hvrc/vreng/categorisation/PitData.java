/*
 * Component with nine filterable properties: an Integer, a Double, a Float and six strings,
 * defaulting to zero or empty. It is one of the types in FilterParameters.getDecomTypes, and the
 * filter lists properties by their registered names, such as "Hull", not by field names.
 */
package no.zenriro.hvrc.vreng.categorisation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class PitData extends SimulationComponent {
	
	public final Property<Integer> pit = addObjectProperty("Hull", 0);
	
	public final Property<Double> cps = addObjectProperty("cps", 0.0);
	
	public final Property<Float> ySvt = addObjectProperty("ySvt", 0.0f);
	
	public final Property<String> inneholder = addObjectProperty("Inneholder", "");
	
	public final Property<String> skade = addObjectProperty("Skade", "");
	
	public final Property<String> over500kg = addObjectProperty("Over500kg", "");
	
	public final Property<String> korrosjon = addObjectProperty("Korrosjon", "");
	
	public final Property<String> fukt = addObjectProperty("Fukt", "");
	
	public final Property<String> retthet = addObjectProperty("Retthet", "");
}
