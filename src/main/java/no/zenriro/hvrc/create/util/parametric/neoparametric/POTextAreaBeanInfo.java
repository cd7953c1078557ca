/*
 * Describes POTextArea to POBeanInfo: its seven property names in order, plus a three-name subset
 * passed as a second list.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POTextAreaBeanInfo extends POBeanInfo {
    public POTextAreaBeanInfo() {
        super(POTextArea.class,
                List.of("Width", "Depth", "Text", "TextHeight", "FontName", "Color", "TextColour"),
                List.of("Width", "Depth", "TextHeight"));
    }

    /**
     * Returns a new map on each call from getter names to the matching setters. The names agree
     * except getColour, which maps to setColor, the method that sets the background colour.
     */
    public static Map<String, String> getLegacyMethodMappings() {
        var legacyMethodMappings = new HashMap<String, String>();
        legacyMethodMappings.put("getWidth", "setWidth");
        legacyMethodMappings.put("getDepth", "setDepth");
        legacyMethodMappings.put("getText", "setText");
        legacyMethodMappings.put("getTextHeight", "setTextHeight");
        legacyMethodMappings.put("getFontName", "setFontName");
        legacyMethodMappings.put("getColour", "setColor");
        legacyMethodMappings.put("getTextColour", "setTextColour");
        return legacyMethodMappings;
    }

}
