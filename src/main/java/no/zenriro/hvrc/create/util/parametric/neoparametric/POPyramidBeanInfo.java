/*
 * Registers POPyramid's Color, Width, Height and EdgeNumber with POBeanInfo, plus a second list
 * holding Width and Height.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POPyramidBeanInfo extends POBeanInfo {

    public POPyramidBeanInfo() {
        super(POPyramid.class, List.of(
                "Color",
                "Width",
                "Height",
                "EdgeNumber"
        ),
        List.of(
                "Width",
                "Height"
        ));
    }

    /**
     * Maps getter names, including older ones such as getColour and getRadius, to the POPyramid
     * setter that now takes each value; getRadius goes to setWidth because width holds the base
     * radius.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        final Map<String, String> map = new HashMap<>();
        map.put("getColour", "setColor");
        map.put("getRadius", "setWidth");
        map.put("getHeight", "setHeight");
        map.put("getEdgeNumber", "setEdgeNumber");
        return map;
    }
}
