/*
 * Gives JavaBeans introspection the editable properties of RegularVolumeToolGeometry, so a
 * property sheet shows only the three listed names, each bound to the class's matching get and set
 * methods.
 */
package no.zenriro.hvrc.measure.volume.regular.j3d;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * <p>Title: RegularVolumeToolGeometryBeanInfo</p>
 * <p>Description: RegularVolumeToolGeometryBeanInfo.java -- BeanInfo for
 * RegularVolumeToolGeometry.</p>
 */
public class RegularVolumeToolGeometryBeanInfo
    extends SimpleBeanInfo
{
    /**
     * Each name needs a public getter and setter, possibly inherited; "NumSides" binds getNumSides
     * and setNumSides.
     */
    private String[] propertyNames = { "Height",
                                       "NumSides",
                                       "SideLength"};

    /**
     * Constructor.
     */
    public RegularVolumeToolGeometryBeanInfo()
    {
        super();
    }

    /**
     * Get BeanInfo property descriptors.
     * @return Array of PropertyDescriptors.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        PropertyDescriptor pd[] = null;

        try
        {
            pd = new PropertyDescriptor[propertyNames.length];

            for (int i = 0; i < propertyNames.length; i++)
            {
                // Building the descriptor looks up the accessors and throws IntrospectionException
                // if either is absent.
                pd[i] = new PropertyDescriptor( propertyNames[i],
                                               RegularVolumeToolGeometry.class );
                pd[i].setDisplayName( propertyNames[i] );
            }

            return pd;
        }
        catch (IntrospectionException e)
        {
            System.err.println( e.getMessage() );
            // Null discards every descriptor, and the introspector then falls back to automatic
            // analysis of the class.
            return null;
        }
    }
}
