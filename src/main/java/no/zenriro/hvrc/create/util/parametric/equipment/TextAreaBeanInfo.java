/*
 * Describes seven properties of Label as JavaBeans properties, each with a display name from a
 * resource bundle. The constructor looks up every display name once, and getPropertyDescriptors
 * pairs each name with its label when asked.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

@Deprecated
public class TextAreaBeanInfo extends SimpleBeanInfo {

	/**
	 * The order of these names sets the order of the returned descriptors, and each name is also
	 * the key looked up in the bundle.
	 */
	private String[] propertyNames = 
	{"Width","Depth","Text","TextHeight","FontName","Colour","TextColour"};
	
	private String[] displayName = new String[propertyNames.length];
	private String path = "no/zenriro/hvrc/create/util/parametric/equipment/equipment";
	
	public TextAreaBeanInfo() {
		for(int i=0; i<propertyNames.length; i++){
			// A key missing from the bundle throws here, so the object is never built.
			displayName[i] = ResourceBundle.getBundle(path).getString(propertyNames[i]);
		}
	}
	
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] rv = new PropertyDescriptor[propertyNames.length];
			for(int i=0; i<propertyNames.length; i++){     
				// Fails with IntrospectionException when Label lacks the matching getter or
				// setter, for example getTextHeight and setTextHeight.
				rv[i] = new PropertyDescriptor(propertyNames[i],Label.class);
				rv[i].setDisplayName(displayName[i]);
			}
			return rv;
		} catch (IntrospectionException ex) {
			System.err.println(ex.getMessage());
			// A single failing property makes the whole result null.
			return null;
		}
	}

}
