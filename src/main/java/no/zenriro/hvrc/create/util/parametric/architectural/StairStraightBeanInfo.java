/*
 * Describes StairStraight's editable properties to JavaBeans introspection. It pairs each property
 * name with a display name loaded from the resource bundle the stair also uses.
 */
package no.zenriro.hvrc.create.util.parametric.architectural;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

@Deprecated
public class StairStraightBeanInfo extends SimpleBeanInfo
{

    /**
     * PropertyDescriptor resolves each name to a get/set pair on StairStraight, for example
     * NumSteps to getNumSteps and setNumSteps.
     */
    private String[] propertyNames = new String[]
    {
        "Width",
        "Height",
        "Depth",
        "Colour",
        "NumSteps",
        "StepHeight"
    };
    /**
     * Filled in the constructor by index, so its order must match propertyNames.
     */
    private String[] displayName =
             new String[propertyNames.length];

    private String path = "no/zenriro/hvrc/create/util/parametric/architectural/architectural";

    public StairStraightBeanInfo()
    {
        String widthName = ResourceBundle.getBundle(path).getString("Width");
        String heightName = ResourceBundle.getBundle(path).getString("Height");
        String depthName = ResourceBundle.getBundle(path).getString("Depth");
        String colourName = ResourceBundle.getBundle(path).getString("Colour");
        String numStepsName = ResourceBundle.getBundle(path).getString("Number_of_steps");
        String stepHeightName = ResourceBundle.getBundle(path).getString("Step_height");

        displayName[0] = widthName;
        displayName[1] = heightName;
        displayName[2] = depthName;
        displayName[3] = colourName;
        displayName[4] = numStepsName;
        displayName[5] = stepHeightName;
    }

    /**
     * 
     * @return Array of PropertyDescriptors
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            PropertyDescriptor[] pds =
                     new PropertyDescriptor[this.propertyNames.length];

            for (int i = 0; i < this.propertyNames.length; i++)
            {
                pds[i] = new PropertyDescriptor(this.propertyNames[i],
                         StairStraight.class);
                pds[i].setDisplayName(this.displayName[i]);
            }

            return pds;
        } catch (IntrospectionException featureError)
        {
            // Returning null tells the introspector to fall back to its automatic analysis of
            // StairStraight; the message goes only to standard error.
            System.err.println(featureError.getMessage());
            return null;
        }
    }
}
