/*
 * Stores a property Array as an "array" element. Its elementType attribute names the declared
 * element class, and each "element" child holds one entry written by that entry's PropertyType.
 * Reading resolves the declared class, picks a default element type, lets a per-element type
 * attribute override it, and passes a new Array to the consumer. fromValue gives an ArrayType
 * bound to a given Array's element type.
 */
package no.zenriro.hvrc.property.type;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.List;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.ArrayEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLAttribute;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class ArrayType extends PropertyType
{
	private final Class elementType;
	
	public ArrayType(Class elementType)
	{
		this.elementType = elementType;
	}
	
	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property)
	{
		return new ArrayEditor(listener, value, property);
	}
	
	public XMLElement writeObject(Object value, XMLOut out)
	{
		XMLElement xml = XMLElement.create("array", "");
		
		Array array = (Array) value;
		xml.addAttribute(new XMLAttribute("elementType", array.elementType.getName()));
		
		for(Object element : array.array)
		{
			// Non-null entries are written by the type of their runtime class and tagged with that
			// class, so subclasses round-trip. Null entries use the declared element type and
			// carry no type attribute.
			Class type = element != null ? element.getClass() : array.elementType;
			PropertyType propertyType = PropertyType.get(type, element);
			XMLElement e = propertyType.writeObject(element, out);
			e.name = "element";
			if(element != null)
				e.addAttribute(new XMLAttribute("type", propertyType.getType().getName()));
			xml.children.add(e);					
		}
		
		return xml;
	}
	
	public void readObject(XMLElement element, XMLIn in, final XMLIn.ParsedObjectConsumer cb) throws ParseException
	{
		try
		{
			// The class is loaded without running static initialisers. A missing elementType
			// attribute or an unknown class ends in a ParseException.
			Class elementType = Class.forName(element.attribute("elementType").value, false, ArrayType.class.getClassLoader());
			Object object = null;
			if(PropertyType.get(elementType, null) != null)
			{
				try
				{
					// A no-argument instance, when one can be built, is passed to PropertyType.get
					// as a sample value; any failure leaves it null.
					Constructor constructor = elementType.getDeclaredConstructor();
					object = constructor.newInstance();
				}
				catch(Exception e) {}
			}
			
			PropertyType elementPropertyType = PropertyType.get(elementType, object);
			
			List children = element.getChildrenWithName("element");
			
			final Object[] elements = new Object[children.size()];
			
			for(int i = 0; i < children.size(); i++)
			{
				final int finalI = i;
				PropertyType t = elementPropertyType;				
				XMLAttribute type = ((XMLElement)children.get(i)).attribute("type");
				
				if(type != null)
				{
					try
					{
						Class cls = Class.forName(type.value, false, ArrayType.class.getClassLoader());
						PropertyType propertyType = PropertyType.get(cls, null);
						if(propertyType != null)
							t = propertyType;
					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace();
					}
				}
				
				// Each consumer writes into its own index, so entries keep document order.
				t.readObject((XMLElement)children.get(i), in, obj -> {elements[finalI]=obj;});
			}		
			
			cb.accept(new Array(elements, elementType));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ParseException(e.getMessage(), 0);
		}
	}
	
	public Class getType()
	{
		return Array.class;
	}
	
	public PropertyType fromValue(Object value)
	{
		if(value instanceof Array)
			return new ArrayType(((Array)value).elementType);
		else
			return this;
	}
}
