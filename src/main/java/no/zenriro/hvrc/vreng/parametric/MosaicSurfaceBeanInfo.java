/*
 * Gives JavaBeans introspection the seven editable MosaicSurface properties. Each display name is
 * looked up in the equipment resource bundle under the same key as the property name.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/**
 * The bean information for the property descriptors for
 * <code>{@link no.zenriro.hvrc.vreng.parametric.MosaicSurface}</code>
 */
public class MosaicSurfaceBeanInfo extends SimpleBeanInfo
{
  /**
   * Each name must match get/set methods reachable from MosaicSurface and a bundle key. A missing
   * key throws MissingResourceException from the constructor.
   */
  private String[] propertyNames = new String[] {"GridWidth", "GridHeight", "Colour", "Image", "SnapDistance", "GridColour", "MajorLineInterval"};

  private String[] displayName;

  public MosaicSurfaceBeanInfo()
  {
    displayName = new String[propertyNames.length];

    ResourceBundle resourceBundle = ResourceBundle.getBundle("no/zenriro/hvrc/vreng/parametric/equipment");
    for (int i=0 ; i<propertyNames.length; i++)
    {
      displayName[i] = resourceBundle.getString(propertyNames[i]);
    }
  }

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
      PropertyDescriptor[] pd = new PropertyDescriptor[propertyNames.length];
      for (int i=0; i<propertyNames.length; i++)
      {
        // An IntrospectionException for any one name abandons the whole array; the message is
        // printed and null is returned.
        pd[i] = new PropertyDescriptor(propertyNames[i], MosaicSurface.class);
        pd[i].setDisplayName(displayName[i]);
      }
      return pd;
    }
    catch(IntrospectionException ex)
    {
      System.err.println(ex.getMessage());
    }
    return null;
  }
}
