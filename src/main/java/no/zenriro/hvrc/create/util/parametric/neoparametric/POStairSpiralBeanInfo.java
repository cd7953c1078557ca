/*
 * Bean descriptor for the spiral stair and a lookup from legacy getter names to the current
 * setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POStairSpiralBeanInfo extends POBeanInfo {

	public POStairSpiralBeanInfo() {
		super(POStairSpiral.class, List.of("Width", "Height", "Color", "ColourTrunk", "NumberOfSteps", "NumberOfStepsFlat", "NumberOfSteps360", "StepHeight"),
				List.of("Width", "Height", "StepHeight"));
	}

	/**
	 * Each key is an old getter name and each value the setter that receives its value;
	 * getNumSteps, for instance, now maps to setNumberOfSteps. A new map is returned on every
	 * call.
	 */
	public static Map<String, String> getLegacyMethodMappings() {
		final Map<String, String> mappings = new HashMap<>();

		mappings.put("getWidth", "setWidth");
		mappings.put("getHeight", "setHeight");
		mappings.put("getColour", "setColor");
		mappings.put("getColourTrunk", "setColourTrunk");
		mappings.put("getNumSteps", "setNumberOfSteps");
		mappings.put("getNumStepsFlat", "setNumberOfStepsFlat");
		mappings.put("getNumSteps360", "setNumberOfSteps360");
		mappings.put("getStepHeight", "setStepHeight");

		return mappings;
	}

}
