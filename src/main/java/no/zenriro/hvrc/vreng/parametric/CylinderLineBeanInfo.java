package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/** The bean info for the cylinder line class.
 * @see CylinderLine
 */
public class CylinderLineBeanInfo extends SimpleBeanInfo {

  /** List of property names */
  private String[] propertyNames = {
    "P1",
    "P2",
    "Color",
    "Radius"
  };

  /** List of property display names */
  private String[] displayName = new String[propertyNames.length];

  /** Create a the bean info and get the display names from the resource
   * bundle.
   */
  public CylinderLineBeanInfo() {
    // Every property name is also a bundle key. A missing key throws MissingResourceException out
    // of the constructor.
    ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/vreng/parametric/equipment");
    for (int i = 0; i < propertyNames.length; i++) {
      displayName[i] = bundle.getString( propertyNames[ i]); 
    }
  }

  /**
   * Each name must match a get/set pair on CylinderLine, such as getP1/setP1. Otherwise null is
   * returned, which makes the Introspector fall back to automatic analysis.
   */
  public PropertyDescriptor[] getPropertyDescriptors(){
    try {
      PropertyDescriptor[] pd = new PropertyDescriptor[propertyNames.length];
      for (int i = 0; i < propertyNames.length; i++) {
        pd[i] = new PropertyDescriptor( propertyNames[i], CylinderLine.class);
        pd[i].setDisplayName( displayName[i]);
      }
      return pd;
    } catch (IntrospectionException e) {
      System.err.println(e.getMessage());
      return null;
    }
  }

} // CylinderLineBeanInfo
