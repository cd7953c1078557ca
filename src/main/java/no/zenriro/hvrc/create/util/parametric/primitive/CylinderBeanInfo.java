/*
 * Exposes the cylinder's width, height, depth and colour to bean property editors, pairing each
 * property name by index with a label loaded from the primitive resource bundle.
 */
package no.zenriro.hvrc.create.util.parametric.primitive;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/**
 * The cylinder bean info class for displaying the propertyNames of the Cylinder
 */
@Deprecated
public class CylinderBeanInfo extends SimpleBeanInfo {
	/**
	 * Resolved by bean naming to getXDim/setXDim and the like on Cylinder; the order must match
	 * the labels set in the constructor.
	 */
	String[] propertyNames = { "xDim", "yDim", "zDim", "colour" };

	String[] displayName = new String[propertyNames.length];
	private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";

	public CylinderBeanInfo() {
		// A missing key throws MissingResourceException out of the constructor.
		String width = ResourceBundle.getBundle(path).getString("Width");
		String height = ResourceBundle.getBundle(path).getString("Height");
		String depth = ResourceBundle.getBundle(path).getString("Depth");
		String colour = ResourceBundle.getBundle(path).getString("Colour");

		displayName[0] = width;
		displayName[1] = height;
		displayName[2] = depth;
		displayName[3] = colour;

	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] descriptors = new PropertyDescriptor[propertyNames.length];
			for (int defIndex = 0; defIndex < propertyNames.length; defIndex++) {
				descriptors[defIndex] = new PropertyDescriptor(propertyNames[defIndex], Cylinder.class);

				descriptors[defIndex].setDisplayName(displayName[defIndex]);
			}

			return descriptors;

		} catch (IntrospectionException except) {
			// A null result after a failed lookup tells the bean introspector to fall back to
			// reflection on Cylinder.
			System.err.println(except.getMessage());
		}

		return null;
	}
}
