/*
 * Abstract base that describes a parametric object class as JavaBeans properties. A subclass
 * passes the property names, optionally the subset measured as distances, and optionally a bundle
 * location. The constructor resolves the display names and distance flags once into three parallel
 * arrays indexed like propertyNames. getPropertyDescriptors then builds fresh descriptors from
 * those arrays on every call.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.List;
import java.util.ResourceBundle;

public abstract class POBeanInfo extends SimpleBeanInfo {
	protected final Class<? extends ParametricObject> POClass;

	protected final String[] propertyNames;
	protected final String[] propertyDisplayNames;
	protected final boolean[] propertyIsDistance;

	protected POBeanInfo(Class<? extends ParametricObject> propertyEditorClass, 
			List<String> propertyNames) {
		// An empty distance list means no descriptor gets the distance flag.
		this(propertyEditorClass, propertyNames, List.of());
	}

	protected POBeanInfo(Class<? extends ParametricObject> propertyEditorClass, 
			List<String> propertyNames, List<String> distancePropertyNames) {
		this(propertyEditorClass, propertyNames, distancePropertyNames, "no/zenriro/hvrc/create/util/parametric/parametric");

	}

	protected POBeanInfo(Class<? extends ParametricObject> POClass,
			List<String> propertyNames, List<String> distancePropertyNames, String bundleLocation){
		this.POClass = POClass;
		// The list order becomes the descriptor order. The three arrays share this length and
		// index.
		this.propertyNames = propertyNames.toArray(new String[0]);
		propertyDisplayNames = new String[this.propertyNames.length];
		propertyIsDistance = new boolean[this.propertyNames.length];
		// Unlike a missing key below, a missing bundle is not caught and aborts construction.
		ResourceBundle bundle = ResourceBundle.getBundle(bundleLocation);

		for(int i=0; i<this.propertyNames.length; i++){
			try {
				propertyDisplayNames[i] = bundle.getString(this.propertyNames[i]);
			} catch (Exception ex) {
				System.err.println("POBeanInfo: Failed to get display name for property "+this.propertyNames[i]+" in bundle: "+bundleLocation);
				propertyDisplayNames[i] = this.propertyNames[i];
			}
			
			// Matching uses equals, so a distance name must match the property name exactly,
			// including case.
			propertyIsDistance[i] = distancePropertyNames.contains(this.propertyNames[i]);
		}
	}


	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] rv = new PropertyDescriptor[propertyNames.length];
			for(int i=0; i<propertyNames.length; i++){     
				rv[i] = new PropertyDescriptor(propertyNames[i], POClass);
				rv[i].setDisplayName(propertyDisplayNames[i]);
				// Editors can read this flag with getValue("distance"). Properties that are not
				// distances carry no such attribute at all.
				if(propertyIsDistance[i]) rv[i].setValue("distance",true);
			}
			return rv;
		} catch (IntrospectionException ex) {
			System.err.println("POBeanInfo: "+ex.getMessage());
			// One bad property name discards every descriptor.
			return null;
		}
	}

}
