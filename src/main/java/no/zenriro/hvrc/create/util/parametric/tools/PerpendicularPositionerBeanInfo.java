/*
 * Bean info that exposes a single property of PerpendicularPositioner, Length, and looks up its
 * display name in the tools resource bundle.
 */
package no.zenriro.hvrc.create.util.parametric.tools;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

public class PerpendicularPositionerBeanInfo extends SimpleBeanInfo {
	private String[] propertyNames = { "Length" };
	private String[] displayName = new String[propertyNames.length];
	private String path = "no/zenriro/hvrc/create/util/parametric/tools/tools";

	public PerpendicularPositionerBeanInfo() {
		try {
			for (int i = 0; i < propertyNames.length; i++) {
				// Any failure to load the bundle or key is printed and leaves the remaining
				// display names null.
				displayName[i] = ResourceBundle.getBundle(path).getString(propertyNames[i]);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] pd = new PropertyDescriptor[propertyNames.length];
			for (int i = 0; i < propertyNames.length; i++) {
				pd[i] = new PropertyDescriptor(propertyNames[i], PerpendicularPositioner.class);
				pd[i].setDisplayName(displayName[i]);

			}
			return pd;
		} catch (IntrospectionException ex) {
			// If introspection fails, for example because the getter or setter is missing, null is
			// returned, and bean introspection then falls back to default property discovery.
			System.err.println(ex.getMessage());
			return null;
		}
	}

}
