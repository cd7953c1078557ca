/*
 * Exposes ten sky parameters of SkyDome to JavaBeans tools, using the property names themselves as
 * display names. Each descriptor is introspected on SkyDome, so every name needs a matching getter
 * and setter there, with the boolean one read through its is-prefixed getter.
 */
package no.zenriro.hvrc.vreng.parametric.sky;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for SkyDome. 
 *
 */
public class SkyDomeBeanInfo extends SimpleBeanInfo {
    /**
     * Each name maps to a get or is method and a set method on SkyDome, such as getTurbidity and
     * setTurbidity.
     */
    private String[] propertyNames = {
        "TimeOfDay", 		
        "Day", 		
        "Latitude",	
        "Longitude",	
        "StandardMeridian", 		
        "Turbidity", 		
        "ExposureTypeLinear", 		

        "ExposureValue", 		
        "OvercastFactor", 		
        "GammaCorrection", 		
    }; 


    public PropertyDescriptor[] getPropertyDescriptors(){
        try{

            PropertyDescriptor [] pds = new PropertyDescriptor[propertyNames.length]; 
            for (int i = 0; i< propertyNames.length; i++) {
                pds[i] = new PropertyDescriptor(propertyNames[i], SkyDome.class);
                pds[i].setDisplayName(propertyNames[i]); 
            }
            return pds;
        }catch(IntrospectionException e){
            // Returning null lets the Introspector fall back to plain reflection for SkyDome's
            // properties.
            System.err.println(e.getMessage()); 
            return null; 
        }
    }
}
