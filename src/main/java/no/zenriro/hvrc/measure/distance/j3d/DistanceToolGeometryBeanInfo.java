/*
 * Exposes four DistanceToolGeometry properties to JavaBeans introspection. A descriptor is built
 * for each listed name, and the name itself serves as its display name.
 */
package no.zenriro.hvrc.measure.distance.j3d;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DistanceToolGeometryBeanInfo extends SimpleBeanInfo {


	private String[] propertyNames = new String[] {
			"FromPoint",
			"ToPoint",
			"Active",
			"Visible"
	    };


	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] pds = new PropertyDescriptor[propertyNames.length];
			for (int i = 0; i < propertyNames.length; i++) {
				pds[i] = new PropertyDescriptor(propertyNames[i], DistanceToolGeometry.class);
				pds[i].setDisplayName(propertyNames[i]);
			}
			return pds;
		} catch (IntrospectionException ie) {
			System.err.println(ie.getMessage());
		}
		return null;
	}

}
