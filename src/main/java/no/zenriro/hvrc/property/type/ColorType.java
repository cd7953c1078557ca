/*
 * Stores java.awt.Color values as hexadecimal RGB text and reads them back with Color.decode.
 * Linear and Hermite interpolation are delegated to MathUtils.
 */
package no.zenriro.hvrc.property.type;

import java.awt.Color;
import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.ColorEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class ColorType extends PropertyType
{
	public Class getType()
	{
		return Color.class;
	}
	
	public XMLElement writeObject(Object value, XMLOut out)
	{
		// The mask drops alpha, and toHexString omits leading zeros: Color(0,0,255) becomes "ff",
		// which decodes back to the same blue. Translucent colours therefore read back opaque.
		return XMLElement.create("color", Integer.toHexString(((Color)value).getRGB() & 0xffffff));		
	}
	
	public void readObject(XMLElement xml, XMLIn in, final XMLIn.ParsedObjectConsumer cb) throws ParseException
	{
		// Non-hex text makes Color.decode throw NumberFormatException, which is not wrapped in a
		// ParseException here.
		cb.accept(Color.decode("0x"+xml.text));
	}
	
	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property)
	{
		return new ColorEditor(listener, property);
	}
	
	@Override
	public Object interpolateLinear (Object property1, Object property2, float alpha, boolean end)
	{
		Color p1 = (Color) property1;
		Color p2 = (Color) property2;
		
		return MathUtils.interpolateColor(p1, p2, alpha);
	}
	
	@Override
	public Object interpolateHermite (Object property1, Object property2, Object property3, Object property4, MathUtils.HermitConstants alpha, boolean end)
	{
		Color p1 = (Color) property1;
		Color p2 = (Color) property2;
		Color p3 = (Color) property3;
		Color p4 = (Color) property4;
		
		return MathUtils.interpolateColor(p1, p2, p3, p4, alpha);
	}
}
