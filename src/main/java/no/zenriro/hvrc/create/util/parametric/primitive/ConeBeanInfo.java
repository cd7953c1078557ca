/*
 * Describes Cone to JavaBeans tools as four editable properties, three dimensions and a colour,
 * each shown under a label read from the primitive resource bundle. Labels are loaded once per
 * instance in the constructor and attached to fresh descriptors on each call to
 * getPropertyDescriptors.
 */
package no.zenriro.hvrc.create.util.parametric.primitive;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/**
 * Bean properties of a cone shape
 */
@Deprecated
public class ConeBeanInfo extends SimpleBeanInfo {
  /*
   *	Cone bean properties, the x,y,z dimensions and colour
   */
  String[] propertyNames = { "xDim", "yDim", "zDim", "colour" };
  /**
   * Filled by the constructor in the same order as propertyNames.
   */
  String[] displayName = new String[propertyNames.length];
  private String path = "no/zenriro/hvrc/create/util/parametric/primitive/primitive";
  public ConeBeanInfo() {
	String xname = ResourceBundle.getBundle(path).getString("Width");
	String yname = ResourceBundle.getBundle(path).getString("Height");
	String zname = ResourceBundle.getBundle(path).getString("Depth");
	String cname = ResourceBundle.getBundle(path).getString("Colour");
	
	displayName[0] = xname;
	displayName[1] = yname;
	displayName[2] = zname;
	displayName[3] = cname;
 }

  /*
   *	Returns all bean properties defined for a cone shape
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      PropertyDescriptor[] descriptors =
      new PropertyDescriptor[propertyNames.length];

      for (int i = 0; i < propertyNames.length; i++) {
        // Width maps to setXDim and getXDim on Cone: the setter halves the value into a scale
        // factor, and the getter doubles the scale back.
        descriptors[i] = new PropertyDescriptor(propertyNames[i], Cone.class);
        descriptors[i].setDisplayName(this.displayName[i]);
      }

      return descriptors;
    }
    catch (IntrospectionException ex) {
      // Returning null lets the Introspector derive the properties by reflection instead.
      System.err.println(ex.getMessage());
      return null;
   }
  }
}
