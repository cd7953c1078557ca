/*
 * Bean metadata for POCylinder. It lists the editable properties and size properties, and maps
 * older getter names to the current setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POCylinderBeanInfo extends POBeanInfo {
    public POCylinderBeanInfo() {
        super(POCylinder.class,
                List.of("Radius", "Height", "Color"),
                List.of("Radius", "Height"));
    }

    /**
     * Returns a new map on each call. The X dimension maps to setRadius and the Y dimension to
     * setHeight.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        Map<String,String> map = new HashMap<>();
        map.put("getXDim", "setRadius");
        map.put("getYDim", "setHeight");
        map.put("getColour", "setColor");
        return map;
    }

}
