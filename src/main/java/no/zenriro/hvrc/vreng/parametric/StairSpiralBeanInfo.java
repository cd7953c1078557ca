/*
 * Gives JavaBeans introspection eight StairSpiral properties, with display names from the
 * architectural resource bundle. The bundle keys differ from the property names, so each display
 * name is matched to its property by position.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

/**
 * The bean information for the property descriptors for
 * <code>{@link no.zenriro.hvrc.vreng.parametric.StairSpiral}</code>
 */
public class StairSpiralBeanInfo extends SimpleBeanInfo
{
  /**
   * The order must match the index assignments in the constructor; reordering one side alone
   * mislabels properties. Depth is not listed because StairSpiral.setWidth also sets the depth.
   */
  private String[] propertyNames = new String[] {"Width", "Height", "Colour", "ColourTrunk", "NumSteps", "NumStepsFlat", "NumSteps360", "StepHeight"};

  private String[] displayName;
  
  private String path = "no/zenriro/hvrc/vreng/parametric/architectural";

  public StairSpiralBeanInfo()
  {
    displayName = new String[propertyNames.length];

    ResourceBundle resourceBundle = ResourceBundle.getBundle(path);
    // Any missing key throws MissingResourceException, so the bean info cannot be built.
    String width = resourceBundle.getString("Width");
    String height = resourceBundle.getString("Height");
    String colour = resourceBundle.getString("Colour");
    String colour_trunk = resourceBundle.getString("Colour_trunk");
    String numSteps = resourceBundle.getString("Number_of_steps");
    String numStepsFlat = resourceBundle.getString("Number_of_steps_flat");
    String numSteps360 = resourceBundle.getString("Number_of_steps_360");
    String stepHeight = resourceBundle.getString("Step_height");

    displayName[0] = width;
    displayName[1] = height;
    displayName[2] = colour;
    displayName[3] = colour_trunk;
    displayName[4] = numSteps;
    displayName[5] = numStepsFlat;
    displayName[6] = numSteps360;
    displayName[7] = stepHeight;
  }

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
      PropertyDescriptor[] pd = new PropertyDescriptor[propertyNames.length];
      for (int i=0; i<propertyNames.length; i++)
      {
        // Each name needs a matching get/set pair on StairSpiral.
        pd[i] = new PropertyDescriptor(propertyNames[i], StairSpiral.class);
        pd[i].setDisplayName(displayName[i]);
      }
      return pd;
    }
    catch(IntrospectionException ex)
    {
      // Prints the message and falls through to return null, so no descriptors are provided.
      System.err.println(ex.getMessage());
    }
    return null;
  }
}
