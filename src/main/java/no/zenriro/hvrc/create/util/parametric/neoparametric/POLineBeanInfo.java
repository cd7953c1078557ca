/*
 * Describes POLine to the bean system: Width and Color are exposed, Width is singled out in a
 * second list, and getLegacyMethodMappings pairs getter names with setter names.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POLineBeanInfo extends POBeanInfo{
	
	public POLineBeanInfo(){
		super(POLine.class, List.of("Width", "Color"), List.of("Width"));
	}
	
	public static Map<String, String> getLegacyMethodMappings() {
	    Map<String, String> mapping = new HashMap<String, String>();
	    mapping.put("getWidth", "setWidth");
	    mapping.put("getColour", "setColor");
	    mapping.put("getPoints", "setPoints");
	    return mapping;
	}
}
