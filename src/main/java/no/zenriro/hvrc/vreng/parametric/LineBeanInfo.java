/*
 * Lists Line's LineWidth, Colour and Normal properties for bean introspection, labelled from the
 * equipment resource bundle, with each name read once in the constructor.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

public class LineBeanInfo extends SimpleBeanInfo {

	private String[] propertyNames = { "LineWidth", "Colour", "Normal"};
	private String[] displayName = new String[propertyNames.length];
	private String path = "no/zenriro/hvrc/vreng/parametric/equipment";

	public LineBeanInfo() 
	{
		for (int i=0;i< propertyNames.length;i++) {
			displayName[i] = ResourceBundle.getBundle(path).getString(propertyNames[i]);
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() 
	{

		try {
			PropertyDescriptor[] pds = new PropertyDescriptor[propertyNames.length];

			for (int i=0;i<propertyNames.length;i++)
			{
				// Resolved by bean naming to getLineWidth/setLineWidth and so on; a null result on
				// failure lets the Introspector analyse Line by reflection.
				pds[i] = new PropertyDescriptor(propertyNames[i], Line.class);
				pds[i].setDisplayName(displayName[i]);
			}

			return pds;
		} catch (IntrospectionException ex) {
			System.err.println(ex.getMessage());
			return null;
		}
	}

}
