/*
 * Bean metadata for POCone. It supplies an ordered property list and a size subset, plus a lookup
 * from older getter names to the current setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POConeBeanInfo extends POBeanInfo {
    public POConeBeanInfo() {
        super(POCone.class,
                List.of("Color", "Radius", "Height"),
                List.of("Radius", "Height"));
    }

    /**
     * Returns a new map on each call. Both the X and Z dimensions feed setRadius, because a cone
     * has a single radius.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        Map<String,String> map = new HashMap<>();
        map.put("getColour", "setColor");
        map.put("getXDim", "setRadius");
        map.put("getYDim", "setHeight");
        map.put("getZDim", "setRadius");
        return map;
    }
}
