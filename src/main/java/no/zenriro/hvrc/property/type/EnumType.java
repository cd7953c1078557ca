/*
 * Stores enum constants by name in an "enum" element and restores them with Enum.valueOf against
 * the enum class this instance was built for. fromValue creates an instance bound to a value's own
 * class.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.EnumEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class EnumType extends PropertyType
{
	private final Class type;
	
	public EnumType(Class type)
	{
		this.type = type;
	}
	
	public Class getType()
	{
		return type;
	}
	
	public XMLElement writeObject(Object value, XMLOut out)
	{
		return XMLElement.create("enum", ((Enum)value).name());
	}
	
	public void readObject(XMLElement xml, XMLIn in, final XMLIn.ParsedObjectConsumer cb) throws ParseException
	{
		// A name the enum does not declare makes Enum.valueOf throw IllegalArgumentException, so
		// renaming a constant breaks files saved with the old name.
		cb.accept(Enum.valueOf (getType(), xml.text));
	}
	
	public PropertyType fromValue(Object value)
	{
		return value == null ? this : new EnumType(value.getClass());
	}
	
	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property)
	{
		return new EnumEditor(listener, property);
	}
}
