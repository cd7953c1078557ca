/*
 * Registers POImageSurface with the POBeanInfo base by passing its class, nine property names, and
 * the width, height and depth subset. It also supplies a table that pairs legacy getter names with
 * setters.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POImageSurfaceBeanInfo extends POBeanInfo {

    public POImageSurfaceBeanInfo() {
        super(POImageSurface.class,
                List.of("Width", "Height", "Depth", "Shaded", "Color", "ShowImage",
                        "HorizontalRepetitions", "VerticalRepetitions", "Transparent"),
                List.of("Width", "Height", "Depth")
        );
    }

    /**
     * Builds a new six-entry map. "getCurrentImageURL" is paired with setImageUrl and "getColour"
     * with setColor, and height has no entry.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        Map<String, String> map = new HashMap<>();
        map.put("getWidth", "setWidth");
        map.put("getDepth", "setDepth");
        map.put("isShaded", "setShaded");
        map.put("getColour", "setColor");
        map.put("isShowImage", "setShowImage");
        map.put("getCurrentImageURL", "setImageUrl");
        return map;
    }
}
