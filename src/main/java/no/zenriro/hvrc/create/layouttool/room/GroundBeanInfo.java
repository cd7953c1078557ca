/*
 * Supplies JavaBeans property descriptors for Ground's four editable properties, each paired by
 * index with a localized display name read from the layouttool resource bundle. The constructor
 * fills the display names, and getPropertyDescriptors builds one descriptor per property name
 * against the Ground class. If introspection fails, it returns null and prints the error only when
 * the debug flag is set.
 */
package no.zenriro.hvrc.create.layouttool.room;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

import no.zenriro.hvrc.create.core.about.CREATEVersion;

/**
 * BeanInfo for Ground
 * 
 */
@Deprecated
public class GroundBeanInfo extends SimpleBeanInfo
{
  /**
   * The order must match the displayName assignments in the constructor, since names and labels
   * are paired by index only.
   */
  String[] propertyNames = { "xDim", "yDim", "zDim", "colour" };

  String[] displayName = new String[propertyNames.length];

  public GroundBeanInfo()
  {
    // ResourceBundle.getBundle and getString throw MissingResourceException if the bundle or any
    // of the four keys is absent.
    ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool");
    String width = bundle.getString("Width");
    String height = bundle.getString("Height");
    String depth = bundle.getString("Depth");
    String colour = bundle.getString("Colour");

    displayName[0] = width;
    displayName[1] = height;
    displayName[2] = depth;
    displayName[3] = colour;
  }

  /**
   * initialize property descriptors of the Ground bean
   * 
   * @return Property descriptors corresponding to this bean.
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
      PropertyDescriptor[] rv = new PropertyDescriptor[propertyNames.length];

      for (int i = 0; i < propertyNames.length; i++)
      {
        // This constructor expects the usual getter/setter pair, so "xDim" resolves to
        // getXDim/setXDim and "colour" to getColour/setColour on Ground.
        rv[i] = new PropertyDescriptor(propertyNames[i], Ground.class);
        rv[i].setDisplayName(displayName[i]);
      }
      return rv;
    }
    catch ( IntrospectionException ex )
    {
      if(CREATEVersion.DEBUG)
      {
        System.err.println(ex.getMessage());
        ex.printStackTrace();
      }
      // For a SimpleBeanInfo, a null result tells the Introspector to fall back to plain
      // reflection for properties.
      return null;
    }
  }
}
