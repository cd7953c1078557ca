/*
 * Describes LSD to the JavaBeans introspector as three properties, Width, Depth and Height, each
 * with a localized display name.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric.lsd;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import no.zenriro.hvrc.create.util.parametric.ParametricI18N;

/**
 * BeanInfo for the LSD
 * 
 */
public class LSDBeanInfo extends SimpleBeanInfo {

    final String[] propertyNames = {
        "Width",
        "Depth",
        "Height"
    };

    /**
     * Filled in the constructor; entry i must name the property at propertyNames[i].
     */
    final String[] displayName = new String[propertyNames.length];

    public LSDBeanInfo() {

        displayName[0] = ParametricI18N.getString("Width");
        displayName[1] = ParametricI18N.getString("Depth");
        displayName[2] = ParametricI18N.getString("Height");
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] pds = new PropertyDescriptor[propertyNames.length];
            for (int i = 0; i < propertyNames.length; i++) {
                // Needs getter and setter pairs on LSD, such as getWidth and setWidth.
                pds[i] = new PropertyDescriptor(propertyNames[i], LSD.class);

                pds[i].setDisplayName(displayName[i]);
            }
            return pds;
        } catch (IntrospectionException ex) {
            System.err.println(ex.getMessage());
            // Returning null tells the introspector to fall back to plain reflection.
            return null;
        }
    }
}
