/*
 * Describes nine Frame properties to JavaBeans introspection and gives them localized display
 * names. The constructor fills the names from a resource bundle; if that throws, it prints the
 * trace and the remaining names stay null.
 */
package no.zenriro.hvrc.create.util.parametric.architectural;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import no.zenriro.hvrc.utils.util.SafeBundle;

@Deprecated
public class FrameBeanInfo extends SimpleBeanInfo {

  /**
   * Each name must match an accessor pair on Frame, such as getThicknessUpper/setThicknessUpper or
   * isGlass/setGlass.
   */
  private String[] propertyNames = { "Colour", "Standing", "ThicknessUpper", "ThicknessLower", "ThicknessSide", "Width", "Height", "Glass", "Depth" };
  private String[] displayName = new String[propertyNames.length];
  private String path = "no/zenriro/hvrc/create/util/parametric/architectural/architectural";

  public FrameBeanInfo() {
    try {
      SafeBundle b = new SafeBundle(path);
      for (int i = 0; i < propertyNames.length; i++) {
        displayName[i] = b.get(propertyNames[i]);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      PropertyDescriptor props[] = new PropertyDescriptor[propertyNames.length];
      for (int i = 0; i < propertyNames.length; i++) {
        // Throws IntrospectionException when accessors are missing. Null is then returned, and the
        // Introspector falls back to plain reflection.
        props[i] = new PropertyDescriptor(propertyNames[i], Frame.class);
        props[i].setDisplayName(displayName[i]);
      }
      return props;
    } catch (IntrospectionException ex) {
      System.err.println(ex.getMessage());
      return null;
    }

  }
}
