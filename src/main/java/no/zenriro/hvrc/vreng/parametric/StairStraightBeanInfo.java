/*
 * Describes the editable properties of the straight stair to JavaBeans tools, with display names
 * localised from the architectural resource bundle. The constructor looks up the six labels once,
 * and getPropertyDescriptors pairs each internal property name with the label at the same index.
 * Each descriptor is resolved by introspection on StairStraight, so a matching getter and setter
 * pair must be reachable on that class, inherited ones included.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

public class StairStraightBeanInfo extends SimpleBeanInfo {

    /**
     * Order matters: index i here must line up with displayName[i] filled in by the constructor.
     */
    private String[] propertyNames = {"Width","Height","Depth","Colour", "NumSteps", "StepHeight"};
    private String[] displayName = new String[propertyNames.length];

    private String path = "no/zenriro/hvrc/vreng/parametric/architectural";

    public StairStraightBeanInfo(){

        // getString throws MissingResourceException for any absent key, so a missing label fails
        // construction.
        ResourceBundle res = ResourceBundle.getBundle(path);

        String widthTxt = res.getString("Width");
        String heightTxt = res.getString("Height");
        String depthTxt = res.getString("Depth");
        String colourTxt = res.getString("Colour");
        String numStepsTxt = res.getString("Number_of_steps");
        String stepHeightTxt = res.getString("Step_height");

        displayName[0] = widthTxt;
        displayName[1] = heightTxt;
        displayName[2] = depthTxt;
        displayName[3] = colourTxt;
        displayName[4] = numStepsTxt;
        displayName[5] = stepHeightTxt;
    }

    public PropertyDescriptor[] getPropertyDescriptors(){
        try{
            PropertyDescriptor[] pds = new PropertyDescriptor[propertyNames.length];
            for (int i =0; i < propertyNames.length; i++){
                pds[i] = new PropertyDescriptor(propertyNames[i], StairStraight.class);
                pds[i].setDisplayName(displayName[i]);
            }
            return pds;
        }catch(IntrospectionException e){
            System.err.println(e.getMessage());
            return null;
        }
    }
}
