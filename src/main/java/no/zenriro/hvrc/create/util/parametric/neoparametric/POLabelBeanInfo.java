/*
 * Describes POLabel to the bean system: the constructor names the exposed properties and singles
 * out TextHeight in a second list, and getLegacyMethodMappings pairs getter names with setter
 * names.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POLabelBeanInfo extends POBeanInfo{

	public POLabelBeanInfo(){
		super(POLabel.class, List.of("Text", "TextHeight", "FontName", "Color", "TextColour"), List.of("TextHeight"));
	}

	public static Map<String, String> getLegacyMethodMappings() {
	    Map<String, String> mapping = new HashMap<String, String>();
	    mapping.put("getText", "setText");
	    mapping.put("getTextHeight", "setTextHeight");
	    mapping.put("getFontName", "setFontName");
	    mapping.put("getColour", "setColor");
	    mapping.put("getTextColour", "setTextColour");
	    return mapping;
	}
}
