/*
 * Keeps name/value attributes in a Vector in the order they are added, read back by index. It can
 * also build a list from a chisel pipeline. For each enabled pipeline row, it adds the chisel's
 * short description with an empty value. It then adds one attribute per option, pairing the option
 * label with that row's option value as text.
 */
package no.zenriro.hvrc.lodtool.xml;

import com.trapezium.chisel.ChiselDescriptor;
import com.trapezium.chisel.ChiselSet;
import com.trapezium.chisel.OptionHolder;

import java.util.Vector;

public class LODToolAttributeList {

	Vector attributeList;
	
	public LODToolAttributeList()
	{
		attributeList = new Vector();
	}
	
	public void addAttribute(LODToolAttribute value)
	{

		try
		{
			attributeList.addElement(value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void addAllAttributes(LODToolAttribute[] valueList)
	{
		for(int i=0; i<valueList.length; i++)
			attributeList.addElement(valueList[i]);
	}
	
	public LODToolAttribute getAttributeInList(int index)
	{
		return (LODToolAttribute) attributeList.elementAt(index);
	}
	
	public void makeEmpty()
	{
		attributeList.removeAllElements();
	}

	public int size()
	{
		return attributeList.size();
	}
	
	public static LODToolAttributeList generateAttributeList(ChiselSet chiselSet, Object[][] pipeline)
	{
		LODToolAttributeList parameterList = new LODToolAttributeList();
		
        // Add the operations in the pipeline
        for (int i=0; i<pipeline.length; i++)
        {
        	// Column 0 of each row must be a Boolean enable flag. Row i is matched with chiselSet
        	// entry i, and rows whose flag is false add nothing.
        	if ( ((Boolean) pipeline[i][0]).booleanValue() )
        	{
	            ChiselDescriptor chiselDescriptor = chiselSet.getEntry(i);
	            String name = chiselDescriptor.getShortDescription();
	            parameterList.addAttribute(new LODToolAttribute(name, ""));
	            
	            OptionHolder  option_holder = chiselDescriptor.getOptionHolder();
	            int options_number = 0;
				if (option_holder != null)
				{
					options_number = option_holder.getNumberOptions();
				}

				// The loop starts at 1 so that option label o-1 pairs with pipeline column o; with
				// two options, columns 1 and 2 take labels 0 and 1.
				for(int o = 1 ; o <= options_number ; o++)
				{
					// Get the label for this option
					String optionLabel = option_holder.getOptionLabel(o-1);			

					// Get the parameter of the chisel element
					String value="";
					Object element_object = pipeline[i][o];
					// Any value that is neither an Integer nor a Boolean, including null, keeps
					// the empty value.
					if (element_object instanceof Integer)
						value = ((Integer)element_object)+"";
					if (element_object instanceof Boolean)
						value = ((Boolean)element_object)+"";
					
		            parameterList.addAttribute(new LODToolAttribute(optionLabel, value));
				}
	        }
        }
        return parameterList;
	}

	
}
