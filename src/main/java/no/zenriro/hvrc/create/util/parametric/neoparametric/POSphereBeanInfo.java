/*
 * Bean descriptor for the sphere, exposing radius and color, with legacy getter names mapped to
 * current setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POSphereBeanInfo extends POBeanInfo {

	public POSphereBeanInfo() {
		super(POSphere.class, List.of("Radius", "Color"), List.of("Radius"));
	}

	public static Map<String, String> getLegacyMethodMappings() {
		final Map<String, String> mappings = new HashMap<>();

		// The old x size getter now feeds the radius.
		mappings.put("getXDim", "setRadius");
		mappings.put("getColour", "setColor");

		return mappings;
	}

}
