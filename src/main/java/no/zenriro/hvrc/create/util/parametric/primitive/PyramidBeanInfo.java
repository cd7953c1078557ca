/*
 * Lists the pyramid's colour, radius, height and edge count as bean properties, using each
 * property name as the resource-bundle key for its label.
 */
package no.zenriro.hvrc.create.util.parametric.primitive;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/**
 * Class that defines the modifiable parameters of the pyramid.
 */
@Deprecated
public class PyramidBeanInfo extends SimpleBeanInfo {
	private String[] propertyNames = { "Colour", "Radius", "Height",
			"EdgeNumber" };

	private String[] displayName = new String[propertyNames.length];

	private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";

	public PyramidBeanInfo() {
		try {
			for (int i = 0; i < propertyNames.length; i++) {
				// A missing key ends the loop in the catch below, leaving later labels null; a
				// descriptor with a null label shows its property name instead.
				displayName[i] = ResourceBundle.getBundle(path)
						.getString(propertyNames[i]);

				System.out.println(displayName[i]);

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] descriptors = new PropertyDescriptor[propertyNames.length];

			for (int i = 0; i < propertyNames.length; i++) {
				// Names resolve by bean naming, for example "Radius" to getRadius and setRadius on
				// Pyramid.
				descriptors[i] = new PropertyDescriptor(propertyNames[i],
						Pyramid.class);

				descriptors[i].setDisplayName(displayName[i]);
			}

			return descriptors;
		} catch (IntrospectionException except) {
			System.err.println(except.getMessage());
		}

		return null;
	}
}
