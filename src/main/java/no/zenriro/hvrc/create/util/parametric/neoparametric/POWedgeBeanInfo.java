/*
 * Supplies bean metadata for the wedge by handing POBeanInfo the four property names and,
 * separately, the three dimension names, and records old getter-to-setter name pairs.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POWedgeBeanInfo extends POBeanInfo
{
    public POWedgeBeanInfo()
    {
        super(POWedge.class, List.of("Width", "Height", "Depth", "Color"), List.of("Width", "Height", "Depth"));
    }

    /** Maps legacy getter names to their setters */
    public static Map<String, String> getLegacyMethodMappings()
    {
        // A new map is built on each call; the old getter spelled getColour pairs with setColor.
        Map<String, String> map = new HashMap<>();
        map.put("getWidth", "setWidth");
        map.put("getHeight", "setHeight");
        map.put("getDepth", "setDepth");
        map.put("getColour", "setColor");
        return map;
    }
}
