/*
 * Passes POTube to POBeanInfo with two name lists: all six properties including Color, and the
 * same five without Color.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POTubeBeanInfo extends POBeanInfo
{
    public POTubeBeanInfo() {
        super(POTube.class,
                List.of("OuterRadius", "InnerRadius", "Height", "StartAngle", "EndAngle", "Color"),
                List.of("OuterRadius", "InnerRadius", "Height", "StartAngle", "EndAngle"));
    }

    // No legacy method name mappings are defined
    public static Map<String, String> getLegacyMethodMappings() {
        // A new empty map is built on every call, so a caller that adds entries changes only its
        // own copy.
        Map<String, String> mappings = new HashMap<>();

        return mappings;
    }
}
