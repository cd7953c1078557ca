/*
 * Tells the JavaBeans introspector that ViewConeGeometry exposes four angle properties, each tied
 * to the get/set pair named after it.
 */
package no.zenriro.hvrc.measure.viewcone.j3d;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo (persistence and editing information)
 * for ViewConeGeometry
 *
 */

public class ViewConeGeometryBeanInfo extends SimpleBeanInfo {

    private String[] propertyNames = {
            "ViewingAngle",
            "UpperAngle",
            "LowerAngle",
            "Angle"
    };

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] properties = new PropertyDescriptor[propertyNames.length];
            for (int i=0; i<propertyNames.length; i++) {
                // "UpperAngle" resolves to getUpperAngle and setUpperAngle; a missing method
                // throws IntrospectionException, discarding the whole array.
                properties[i] = new PropertyDescriptor(propertyNames[i], ViewConeGeometry.class);
                properties[i].setDisplayName(propertyNames[i]);
            }
            return properties;
        } catch (IntrospectionException e) {
            System.err.println(e.getMessage());
            // Null makes the introspector fall back to reflective property discovery.
            return null;
        }
    }
}
