/*
 * Registers POFrame with the POBeanInfo base by passing its class, nine property names, and a
 * subset of six size and thickness names. It also supplies a table that pairs legacy getter names
 * with setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POFrameBeanInfo extends POBeanInfo {

    public POFrameBeanInfo() {
        super(POFrame.class,
                List.of("Color", "Standing", "ThicknessUpper", "ThicknessLower", "ThicknessSide", "Width", "Height", "Glass", "Depth"),
                List.of("ThicknessUpper", "ThicknessLower", "ThicknessSide", "Width", "Height", "Depth")
        );
    }

    /**
     * Builds a new map on each call with nine entries, each pairing a getter name with a setter
     * that POFrame declares. Its key "getColour" is paired with setColor.
     */
    public static Map<String,String> getLegacyMethodMappings() {
        Map<String, String> map = new HashMap<>();
        map.put("getColour", "setColor");
        map.put("isStanding", "setStanding");
        map.put("getThicknessUpper", "setThicknessUpper");
        map.put("getThicknessLower", "setThicknessLower");
        map.put("getThicknessSide", "setThicknessSide");
        map.put("getWidth", "setWidth");
        map.put("getHeight", "setHeight");
        map.put("isGlass", "setGlass");
        map.put("getDepth", "setDepth");
        return map;
    }
}
