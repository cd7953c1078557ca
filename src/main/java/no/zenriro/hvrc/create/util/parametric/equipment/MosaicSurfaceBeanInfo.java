/*
 * Publishes seven MosaicSurface bean properties, with display names looked up in the equipment
 * resource bundle under the same keys. The constructor resolves the names once, and
 * getPropertyDescriptors pairs them with the properties by array index.
 */
package no.zenriro.hvrc.create.util.parametric.equipment;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/**
 * @deprecated Legacy class.
 */
@Deprecated
public class MosaicSurfaceBeanInfo extends SimpleBeanInfo {
    private String[] propertyNames =
        {"GridWidth", "GridHeight", "Colour", "SnapDistance", "GridColour", "MajorLineInterval",
         "ShowImage"};
    private String[] displayName = new String[propertyNames.length];

    public MosaicSurfaceBeanInfo() {
        ResourceBundle bundle =
            ResourceBundle.getBundle("no/zenriro/hvrc/create/util/parametric/equipment/equipment");
        for (int i = 0; i < propertyNames.length; i++) {
            displayName[i] = bundle.getString(propertyNames[i]);
        }
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] props = new PropertyDescriptor[propertyNames.length];
            for (int i = 0; i < propertyNames.length; i++) {
                // Each name needs matching accessors on MosaicSurface; for example, GridHeight
                // uses getGridHeight and setGridHeight. Any failure prints the message and returns
                // null, which tells bean introspection to fall back to automatic analysis.
                props[i] = new PropertyDescriptor(propertyNames[i], MosaicSurface.class);
                props[i].setDisplayName(displayName[i]);
            }
            return props;
        }
        catch (IntrospectionException ex) {
            System.err.println(ex.getMessage());
            return null;
        }
    }
}
