/*
 * Describes POBox to the bean machinery through POBeanInfo with two property-name lists, and
 * offers a table from older accessor names to the current setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POBoxBeanInfo extends POBeanInfo {
    public POBoxBeanInfo() {
        super(POBox.class,
                List.of("Color", "Width", "Height", "Depth"),
                List.of("Width", "Height", "Depth")
        );
    }

    // Map legacy method names to the current setters
    public static Map<String, String> getLegacyMethodMappings() {
        // Each call builds a fresh map; keys are old getter-style names and values are the setters
        // that replace them.
        Map<String, String> aliases = new HashMap<>();
        aliases.put("getXDim", "setWidth");
        aliases.put("getYDim", "setHeight");
        aliases.put("getZDim", "setDepth");
        aliases.put("getColour", "setColor");
        return aliases;
    }
}
