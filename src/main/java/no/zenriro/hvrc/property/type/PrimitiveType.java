/*
 * Handles single boxed primitive and String values, choosing behaviour from a TypeInfo computed
 * once from the class given at construction. Values are written with toString and parsed back with
 * the matching parse method. The same type tests decide how values are clamped, interpolated,
 * edited and given a zero default, and unlisted types fall back to the superclass.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.TypeInfo;
import no.zenriro.hvrc.property.editor.BooleanEditor;
import no.zenriro.hvrc.property.editor.NumberPropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class PrimitiveType extends PropertyType {
	private final Class type;
	private final TypeInfo typeInfo;
	
	public PrimitiveType(Class type) {
		this.type = type;
		this.typeInfo = new TypeInfo(type);
	}
	
	@Override
	public Class getType() {
		return type;
	}

	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		// Null writes empty text. Reading that back throws NumberFormatException for numeric
		// types, gives false for boolean and gives an empty String otherwise.
		return XMLElement.create("primitive", obj == null ? "" : obj.toString());
	}
	
	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c)
			throws ParseException 
	{
		String text = element.text;
		// The checks run in the order float, integer, double, long, short, byte, boolean, String,
		// and any other type receives the raw text.
		if(typeInfo.isFloat()) {
			c.accept(Float.parseFloat(text));
		} else if(typeInfo.isInteger()) {
			c.accept(Integer.parseInt(text));
		} else if(typeInfo.isDouble()) {
			c.accept(Double.parseDouble(text));
		} else if(typeInfo.isLong()) {
			c.accept(Long.parseLong(text));
		} else if(typeInfo.isShort()) {
			c.accept(Short.parseShort(text));
		} else if(typeInfo.isByte()) {
			c.accept(Byte.parseByte(text));
		} else if(typeInfo.isBoolean()){
			c.accept(parseBoolean(text));
		} else if(typeInfo.isString()) {
			c.accept(text);
		} else {
			c.accept(text);
		}		
	}
	
	private boolean parseBoolean(String text) {
		// Accepts "true" or "on" in any case, so "ON" is true while "yes", "1" and null are false.
		return text != null && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("on"));
	}
	
	@Override
	public Object clamp(Object obj, Object min, Object max) {
		if(typeInfo.isFloat()) {
			// Raises obj to min, then lowers it to max: an Integer 15 with bounds 0 and 10 gives
			// 10, and -3 gives 0.
			return Math.min((Float) max, Math.max((Float)min, (Float)obj));
		} else if(typeInfo.isInteger()) {
			return Math.min((Integer) max, Math.max((Integer)min, (Integer)obj));
		} else if(typeInfo.isDouble()) {
			return Math.min((Double) max, Math.max((Double)min, (Double)obj));
		} else if(typeInfo.isLong()) {
			return Math.min((Long) max, Math.max((Long)min, (Long)obj));
		} else if(typeInfo.isShort()) {
			// Math.min and Math.max widen short and byte to int, so the result is cast back to the
			// original width.
			return (short) Math.min((Short) max, Math.max((Short)min, (Short)obj));
		} else if(typeInfo.isByte()) {
			return (byte) Math.min((Byte) max, Math.max((Byte)min, (Byte)obj));
		} else {
			return obj;
		}
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener l, Object obj, Property p) {
		// Only classes assignable to Number get the number editor; booleans get a BooleanEditor
		// and every other type falls back to the superclass editor.
		if(Number.class.isAssignableFrom(type)) {
			return new NumberPropertyEditor(l, p);
		} else if(typeInfo.isBoolean()) {
			return new BooleanEditor(l, p);
		} else {
			return super.createEditor(l, obj, p);
		}
	}
	
	@Override
	public Object interpolateLinear(Object a, Object b, float u, boolean xy) {
		if(typeInfo.isFloat()) {
			return MathUtils.interpolateFloat((Float)a, (Float)b, u);
		} else if(typeInfo.isInteger()) {
			return MathUtils.interpolateInt((Integer)a, (Integer)b, u);
		} else if(typeInfo.isDouble()) {
			return MathUtils.interpolateDouble((Double)a, (Double)b, u);
		} else if(typeInfo.isLong()) {
			return MathUtils.interpolateLong((Long)a, (Long)b, u);
		} else if(typeInfo.isShort()) {
			return MathUtils.interpolateShort((Short)a, (Short)b, u);
		} else if(typeInfo.isByte()) {
			return MathUtils.interpolateByte((Byte)a, (Byte)b, u);
		} else {
			return super.interpolateLinear(a, b, u, xy);
		}
	}

	@Override
	public Object interpolateHermite(Object i0, Object i1, Object i2, Object i3, MathUtils.HermitConstants hc, boolean xy) {
		if(typeInfo.isFloat()) {
			return MathUtils.interpolateFloat((Float)i0, (Float)i1, (Float)i2, (Float)i3, hc);
		} else if(typeInfo.isDouble()) {
			return MathUtils.interpolateDouble((Double)i0, (Double)i1, (Double)i2, (Double)i3, hc);
		} else {
			// Hermite interpolation is done only for float and double; other types interpolate
			// linearly between the inner points i1 and i2 at hc.t.
			return interpolateLinear(i1, i2, hc.t, xy);
		}
	}
	
	@Override
	public Object newInstance() {
		// Each numeric type starts at zero in its own width, boolean at false and String at empty.
		if(typeInfo.isFloat()) {
			return (float) 0;
		} else if(typeInfo.isInteger()) {
			return (int) 0;
		} else if(typeInfo.isDouble()) {
			return (double) 0;
		} else if(typeInfo.isLong()) {
			return (long) 0;
		} else if(typeInfo.isShort()) {
			return (short) 0;
		} else if(typeInfo.isByte()) {
			return (byte) 0;
		} else if(typeInfo.isBoolean()){
			return false;
		} else if(typeInfo.isString()) {
			return "";
		} else {
			return super.newInstance();
		}
	}
}
