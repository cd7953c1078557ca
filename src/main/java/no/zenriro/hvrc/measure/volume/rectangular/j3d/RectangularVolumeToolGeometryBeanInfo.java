/*
 * Gives JavaBeans introspection the editable properties of RectangularVolumeToolGeometry, so a
 * property sheet shows only the three listed names, each bound to the class's matching get and set
 * methods.
 */
package no.zenriro.hvrc.measure.volume.rectangular.j3d;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * <p>Title: RectangularVolumeToolGeometryBeanInfo</p>
 * <p>Description: RectangularVolumeToolGeometryBeanInfo.java -- BeanInfo for
 * RectangularVolumeToolGeometry.</p>
 *
 */
public class RectangularVolumeToolGeometryBeanInfo
    extends SimpleBeanInfo
{
    /**
     * Each name needs a public getter and setter on the target class, inherited ones included;
     * "XDim" binds getXDim and setXDim.
     */
    private String[] propertyNames = { "Height",
                                       "XDim",
                                       "ZDim"};

    /**
     * Constructor.
     */
    public RectangularVolumeToolGeometryBeanInfo()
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
                pd[i] = new PropertyDescriptor( propertyNames[i],
                                               RectangularVolumeToolGeometry.class );
                // The raw property name doubles as the label shown to the user.
                pd[i].setDisplayName( propertyNames[i] );
            }

            return pd;

        }
        catch (IntrospectionException e)
        {
            // One unmatched name fails the whole array, and null tells the introspector to fall
            // back to automatic analysis.
            System.err.println( e.getMessage() );
            return null;
        }
    }
}
