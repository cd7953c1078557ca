/*
 * Gives bean editors five ImageSurface properties with display names taken from the equipment
 * resource bundle. The constructor resolves each name once, and getPropertyDescriptors pairs the
 * two arrays by position. If introspection fails it returns null, which under the JavaBeans rules
 * sends the caller back to default introspection.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/**
 * @deprecated Legacy bean info class.
 */
@Deprecated
public class ImageSurfaceBeanInfo extends SimpleBeanInfo {

	private String[] propertyNames 
		= new String[] { "Width", "Depth", "Shaded", "Colour", "ShowImage" };

	/**
	 * Filled by position, so it must stay in step with propertyNames.
	 */
	private String[] displayName = new String[propertyNames.length];

	public ImageSurfaceBeanInfo() {
		ResourceBundle resourceBundle 
			= ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/equipment/equipment");

		for (int i = 0; i < propertyNames.length; i++) {
			// A missing bundle key throws MissingResourceException here, during construction.
			displayName[i] = resourceBundle.getString(propertyNames[i]);
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] props = new PropertyDescriptor[propertyNames.length];

			for (int i = 0; i < propertyNames.length; i++) {
				// Each name must resolve to getter and setter methods on ImageSurface, or
				// introspection fails for the whole array.
				props[i] = new PropertyDescriptor(propertyNames[i], ImageSurface.class);
				props[i].setDisplayName(displayName[i]);
			}

			return props;
		} catch (IntrospectionException ie) {
			System.err.println(ie.getMessage());
			return null;
		}
	}

}
