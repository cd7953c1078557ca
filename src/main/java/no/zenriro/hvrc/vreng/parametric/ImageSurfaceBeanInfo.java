package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/** The bean info for the image surface class.
 * @see ImageSurface
 */
public class ImageSurfaceBeanInfo extends SimpleBeanInfo {

  /** List of property names */
  private String[] propertyNames = {
    "Width",
    "Depth",
    "Colour",
    "Image"
  };

  /** List of property display names */
  private String[] displayName = new String[propertyNames.length];

  /** Create a the bean info and get the display names from the resource
   * bundle.
   */
  public ImageSurfaceBeanInfo() {
    // Height is not listed, so bean editors cannot change the thin height. Each listed name needs
    // a bundle key and a matching get/set pair, such as getColour/setColour and getImage/setImage.
    ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/vreng/parametric/equipment");
    for (int i = 0; i < propertyNames.length; i++) {
      displayName[i] = bundle.getString( propertyNames[ i]); 
    }
  }

  /**
   * Returning null on IntrospectionException makes the Introspector use automatic analysis
   * instead.
   */
  public PropertyDescriptor[] getPropertyDescriptors(){
    try {
      PropertyDescriptor[] pd = new PropertyDescriptor[propertyNames.length];
      for (int i = 0; i < propertyNames.length; i++) {
        pd[i] = new PropertyDescriptor( propertyNames[i], ImageSurface.class);
        pd[i].setDisplayName( displayName[i]);
      }
      return pd;
    } catch (IntrospectionException e) {
      System.err.println(e.getMessage());
      return null;
    }
  }

} // ImageSurfaceBeanInfo
