/*
 * Exposes ModelPO's single Url property, through getUrl and setUrl, for bean introspection; its
 * display name is the raw property name.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.File;

/**
 * BeanInfo class that provides the descriptor containing the list of properties to be customized
 */
public class ModelPOBeanInfo extends SimpleBeanInfo {

	private String[] propertyNames = {"Url"};

	public ModelPOBeanInfo() 
	{
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() 
	{

		try {
			PropertyDescriptor[] pds = new PropertyDescriptor[propertyNames.length];

			for (int i=0;i<propertyNames.length;i++)
			{
				pds[i] = new PropertyDescriptor(propertyNames[i], ModelPO.class);
				pds[i].setDisplayName(propertyNames[i]);
			}

			return pds;
		} catch (IntrospectionException ex) {
			System.err.println(ex.getMessage());
			return null;
		}
	}

    /**
     * Prints the working directory as a file URL, a form new URL accepts when passed to setUrl.
     */
    public static void main (String[] args) throws Exception {
        System.out.println(new File(".").toURI().toURL());
    }
}
