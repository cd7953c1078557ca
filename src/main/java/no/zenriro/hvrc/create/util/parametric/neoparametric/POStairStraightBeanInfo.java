/*
 * Describes POStairStraight to POBeanInfo: its six property names in order, plus a three-name
 * subset passed as a second list.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POStairStraightBeanInfo extends POBeanInfo {
    public POStairStraightBeanInfo() {
        super(POStairStraight.class,
                List.of("Width", "Height", "Depth", "Color", "NumberOfSteps", "StepHeight"),
                List.of("Width", "Height", "StepHeight"));
    }

    /**
     * Builds a new map on each call from getter names to the setters they pair with. Most pairs
     * share a suffix, but getColour maps to setColor and getNumSteps to setNumberOfSteps. Callers
     * may change the returned HashMap without affecting later calls.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        var legacyMethodMappings = new HashMap<String, String>();
        legacyMethodMappings.put("getWidth", "setWidth");
        legacyMethodMappings.put("getHeight", "setHeight");
        legacyMethodMappings.put("getDepth", "setDepth");
        legacyMethodMappings.put("getColour", "setColor");
        legacyMethodMappings.put("getNumSteps", "setNumberOfSteps");
        legacyMethodMappings.put("getStepHeight", "setStepHeight");
        return legacyMethodMappings;
    }

}
