/*
 * Bean descriptor for the scaled sphere, plus a table that pairs older getter names with the
 * current setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POScaledSphereBeanInfo extends POBeanInfo {

	public POScaledSphereBeanInfo() {
		super(POScaledSphere.class, List.of("Color", "Width", "Height", "Depth"), List.of("Width", "Height", "Depth"));
	}

	/**
	 * Keys are legacy getter names and values the setters that take their value; a new map is
	 * built on each call.
	 */
	public static Map<String, String> getLegacyMethodMappings() {
		final Map<String, String> mappings = new HashMap<>();

		mappings.put("getColour", "setColor");
		mappings.put("getXDim", "setWidth");
		mappings.put("getYDim", "setHeight");
		mappings.put("getZDim", "setDepth");

		return mappings;
	}

}
