/*
 * Serialises Date values as their millisecond count since the epoch in a "date" element, and
 * blends two dates by interpolating those counts.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;
import java.util.Date;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.DateEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class DateType extends PropertyType
{
	public Class getType()
	{
		return Date.class;
	}
	
	public XMLElement writeObject(Object value, XMLOut out)
	{
		return XMLElement.create("date", ""+((Date)value).getTime());
	}
	
	public void readObject(XMLElement xml, XMLIn in, final XMLIn.ParsedObjectConsumer cb) throws ParseException
	{
        // Non-numeric text throws NumberFormatException rather than ParseException.
        cb.accept(new Date(Long.parseLong(xml.text)));
	}
	
	public Object interpolateLinear (Object property1, Object property2, float alpha, boolean end)
	{
		return new Date (MathUtils.interpolateLong(((Date)property1).getTime(), ((Date)property2).getTime(), alpha));
	}
	
	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property)
	{
		// If DateEditor or a class it depends on cannot be loaded, the NoClassDefFoundError is
		// caught and the editor from PropertyType is used instead.
		try
		{
			return new DateEditor(listener, property);
		}
		catch(NoClassDefFoundError e)
		{
			return super.createEditor(listener, value, property);
		}
	}
}
