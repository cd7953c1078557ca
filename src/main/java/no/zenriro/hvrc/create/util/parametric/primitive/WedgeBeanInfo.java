/*
 * Supplies JavaBeans property metadata for Wedge: width, height, depth and colour, each given a
 * display name looked up in the primitive resource bundle when this object is built.
 */
package no.zenriro.hvrc.create.util.parametric.primitive;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

@Deprecated
public class WedgeBeanInfo extends SimpleBeanInfo {

    private String[] propertyNames = {"Width", "Height", "Depth", "Colour"};
    private String[] displayName = new String[propertyNames.length];
    private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";

    /**
     * Any failure here is printed and swallowed, and every display name not yet filled stays null.
     */
    public WedgeBeanInfo() {
        try {
            for (int i = 0; i < propertyNames.length; i++) {
                displayName[i] = ResourceBundle.getBundle(path).getString(propertyNames[i]);
                System.out.println(displayName[i]);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returning null tells bean introspection to fall back to automatic analysis; that happens
     * when Wedge lacks a matching accessor for one of the listed properties.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] pds = new PropertyDescriptor[propertyNames.length];
            for (int i = 0; i < propertyNames.length; i++) {
                pds[i] = new PropertyDescriptor(propertyNames[i], Wedge.class);
                pds[i].setDisplayName(displayName[i]);
            }
            return pds;
        } catch (IntrospectionException e) {
            System.err.println(e.getMessage());
            return null;
        }
    }
}
