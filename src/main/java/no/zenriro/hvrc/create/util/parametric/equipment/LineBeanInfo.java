/*
 * Describes Line's editable properties to java.beans introspection and gives each one a localized
 * display name read from the equipment resource bundle. The constructor looks up all the names
 * once, and getPropertyDescriptors pairs each name with its descriptor.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

@Deprecated
public class LineBeanInfo extends SimpleBeanInfo {

    /**
     * "Width" maps to getWidth and setWidth, which Line uses for the line width; "Colour" maps to
     * getColour and setColour.
     */
    private String propertyNames[] = { "Width", "Colour" };
    private String displayName[] = new String[propertyNames.length];
    private String path = "no/zenriro/hvrc/create/util/parametric/equipment/equipment";

    public LineBeanInfo() {
        for (int i = 0 ; i < propertyNames.length ; i++) {
            displayName[i] = ResourceBundle.getBundle(path).getString(propertyNames[i]);
        }
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {

        try {
            PropertyDescriptor desc[] = new PropertyDescriptor[propertyNames.length];

            for (int i = 0 ; i < propertyNames.length ; i++) {
                // A missing get/set pair throws, and the method then prints the message and
                // returns null.
                desc[i] = new PropertyDescriptor(propertyNames[i], Line.class);
                desc[i].setDisplayName(displayName[i]);
            }
            return desc;

        } catch (IntrospectionException ex) {
            System.err.println(ex.getMessage());
        }
        return null;
    }
}
