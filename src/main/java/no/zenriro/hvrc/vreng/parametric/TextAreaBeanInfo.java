/*
 * Lists seven text-area properties for JavaBeans tools, with display names read from the equipment
 * resource bundle. Unlike the stair variant, the bundle keys are the property names themselves, so
 * one loop fills the labels. The descriptors are introspected against the Label class, so each
 * name needs a getter and setter pair there.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

public class TextAreaBeanInfo extends SimpleBeanInfo {

    private String[] propertyNames = {"Width", "Depth", "Text", "TextHeight", "FontName", "Colour", "TextColour" };
    private String[] displayName = new String[propertyNames.length];

    private String path = "no/zenriro/hvrc/vreng/parametric/equipment";

    public TextAreaBeanInfo(){
        final ResourceBundle bundle = ResourceBundle.getBundle(path);
        // A key absent from the bundle makes getString throw MissingResourceException here.
        for(int i = 0; i<propertyNames.length; i++){
            displayName[i]= bundle.getString(propertyNames[i]);
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors(){
        try{
            PropertyDescriptor[] pds = new PropertyDescriptor[propertyNames.length];
            for (int i =0; i < propertyNames.length; i++){
                pds[i] = new PropertyDescriptor(propertyNames[i], Label.class);
                pds[i].setDisplayName( displayName[i] );
            }
            return pds;
        }catch(IntrospectionException e){
            // On failure the message is printed and null is returned, which leaves the tool to use
            // default introspection.
            System.err.println(e.getMessage());
            return null;
        }
    }
}
