/*
 * Describes eight StairSpiral properties to JavaBeans introspection, with display names read from
 * a resource bundle in the constructor. getPropertyDescriptors pairs each property name with the
 * name at the same index.
 */
package no.zenriro.hvrc.create.util.parametric.architectural;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

@Deprecated
public class StairSpiralBeanInfo extends SimpleBeanInfo {

  /**
   * The order must match the displayName indices 0 to 7 that the constructor assigns.
   */
  private String[] propertyNames = { "Width", "Height", "Colour", "ColourTrunk", "NumSteps", "NumStepsFlat", "NumSteps360", "StepHeight" };
  private String[] displayName = new String[propertyNames.length];
  private String path = "no/zenriro/hvrc/create/util/parametric/architectural/architectural";

  public StairSpiralBeanInfo() {
    // The bundle keys differ from the property names. A missing key makes getString throw
    // MissingResourceException out of the constructor.
    String width = ResourceBundle.getBundle(path).getString("Width");
    String height = ResourceBundle.getBundle(path).getString("Height");
    String colour = ResourceBundle.getBundle(path).getString("Colour");
    String colourTrunk = ResourceBundle.getBundle(path).getString("Colour_trunk");
    String numSteps = ResourceBundle.getBundle(path).getString("Number_of_steps");
    String numStepsFlat = ResourceBundle.getBundle(path).getString("Number_of_steps_flat");
    String numSteps360 = ResourceBundle.getBundle(path).getString("Number_of_steps_360");
    String stepHeight = ResourceBundle.getBundle(path).getString("Step_height");
    displayName[0] = width;
    displayName[1] = height;
    displayName[2] = colour;
    displayName[3] = colourTrunk;
    displayName[4] = numSteps;
    displayName[5] = numStepsFlat;
    displayName[6] = numSteps360;
    displayName[7] = stepHeight;
  }

  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      PropertyDescriptor props[] = new PropertyDescriptor[propertyNames.length];
      for (int i = 0; i < propertyNames.length; i++) {
        // Needs matching get/set methods on StairSpiral; "Colour" maps to getColour/setColour,
        // which hold the step colour.
        props[i] = new PropertyDescriptor(propertyNames[i], StairSpiral.class);
        props[i].setDisplayName(displayName[i]);
      }
      return props;
    } catch (IntrospectionException ex) {
      System.err.println(ex.getMessage());
      return null;
    }

  }
}
