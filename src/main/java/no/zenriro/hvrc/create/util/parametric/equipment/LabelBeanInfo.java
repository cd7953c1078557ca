/*
 * Describes Label's editable properties to java.beans introspection and gives each a localized
 * display name from the equipment resource bundle. The constructor looks up all the names once,
 * and getPropertyDescriptors pairs each name with its descriptor.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

@Deprecated
public class LabelBeanInfo extends SimpleBeanInfo {

    /**
     * Each name maps to a get/set pair on Label, for example "TextHeight" to getTextHeight and
     * setTextHeight; it also serves as the key into the bundle.
     */
    private String propertyNames[] = { "Text", "TextHeight", "FontName", "Colour", "TextColour" };
    private String displayName[] = new String[propertyNames.length];
    private String path = "no/zenriro/hvrc/create/util/parametric/equipment/equipment";

    public LabelBeanInfo() {
        for (int i = 0 ; i < propertyNames.length ; i++) {
            displayName[i] = ResourceBundle.getBundle(path).getString(propertyNames[i]);
        }
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {

        try {
            PropertyDescriptor desc[] = new PropertyDescriptor[propertyNames.length];

            for (int i = 0 ; i < propertyNames.length ; i++) {
                // If a pair is missing, this throws and the method prints the message and returns
                // null; a BeanInfo that returns null here leaves the properties to automatic
                // analysis.
                desc[i] = new PropertyDescriptor(propertyNames[i], Label.class);
                desc[i].setDisplayName(displayName[i]);
            }
            return desc;

        } catch (IntrospectionException ex) {
            System.err.println(ex.getMessage());
        }
        return null;
    }
}
