/*
 * Describes POMosaicSurface to POBeanInfo with two name lists, seven accessor-backed properties
 * and then SnapDistance alone, and keeps a table that links older getter names to the current
 * setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POMosaicSurfaceBeanInfo extends POBeanInfo {

    public POMosaicSurfaceBeanInfo() {
        super(POMosaicSurface.class,
            List.of(
                "GridWidth",
                "GridHeight",
                "Color",
                "SnapDistance",
                "GridColor",
                "MajorLineInterval",
                "ShowImage"
            ),
            List.of(
                "SnapDistance"
            ));
    }

    /**
     * Builds a fresh map on each call that pairs each older getter name with the setter now taking
     * its value; two keys keep the Colour spelling while their setters use Color.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        Map<String, String> map = new HashMap<>();
        map.put("getGridWidth", "setGridWidth");
        map.put("getGridHeight", "setGridHeight");
        map.put("getColour", "setColor");
        map.put("getSnapDistance", "setSnapDistance");
        map.put("getGridColour", "setGridColor");
        map.put("getMajorLineInterval", "setMajorLineInterval");
        map.put("isShowImage", "setShowImage");
        return map;
    }

}
