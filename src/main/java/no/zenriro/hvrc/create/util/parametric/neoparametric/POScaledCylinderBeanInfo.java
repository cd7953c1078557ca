/*
 * Registers POScaledCylinder's Color, Width, Height and Depth with POBeanInfo, plus a second list
 * holding the three sizes.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POScaledCylinderBeanInfo extends POBeanInfo {

	public POScaledCylinderBeanInfo() {
		super(POScaledCylinder.class, List.of(
				"Color",
				"Width", 
				"Height", 
				"Depth"), 
			List.of(
				"Width", 
				"Height", 
				"Depth"));
	}

    /**
     * Links the older getter names getColour, getXDim, getYDim and getZDim to the current setters,
     * so each old value goes to setColor, setWidth, setHeight or setDepth.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        final Map<String, String> map = new HashMap<>();
        map.put("getColour", "setColor");
        map.put("getXDim", "setWidth");
        map.put("getYDim", "setHeight");
        map.put("getZDim", "setDepth");
        return map;
    }
}
