/*
 * Stores arrays of one primitive element type, fixed at construction, as a "primitiveArray"
 * element whose text is the elements separated by single spaces, and parses such text back into a
 * new array of that type. Both directions pick a branch by comparing the stored class with each
 * primitive array class. Values are edited with DefaultPropertyEditor.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.DefaultPropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

public class PrimitiveArrayType extends PropertyType {
	/**
	 * The array class this instance handles, such as int[].class; it selects the branch in both
	 * writeObject and readObject.
	 */
	private final Class type;
	
	public PrimitiveArrayType(Class type) {
		this.type = type;
	}
	
	@Override
	public Class getType() {
		return type;
	}

	@Override
	public XMLElement writeObject(Object obj, XMLOut out) {
		StringBuffer sb = new StringBuffer();
		// Each branch writes a space only between elements, so int[]{1, 2, 3} becomes "1 2 3" and
		// an empty array becomes empty text.
		if(type.equals(boolean[].class)) {
			boolean[] a = (boolean[]) obj;
			for(int i=0; i<a.length; i++) {
				sb.append(a[i]);
				if(i<a.length-1) {
					sb.append(" ");
				}
			}
		} else if(type.equals(byte[].class)) {
			byte[] a = (byte[]) obj;
			for(int i=0; i<a.length; i++) {
				sb.append(a[i]);
				if(i<a.length-1) {
					sb.append(" ");
				}
			}
		} else if(type.equals(short[].class)) {
			short[] a = (short[]) obj;
			for(int i=0; i<a.length; i++) {
				sb.append(a[i]);
				if(i<a.length-1) {
					sb.append(" ");
				}
			}
		} else if(type.equals(int[].class)) {
			int[] a = (int[]) obj;
			for(int i=0; i<a.length; i++) {
				sb.append(a[i]);
				if(i<a.length-1) {
					sb.append(" ");
				}
			}
		} else if(type.equals(long[].class)) {
			long[] a = (long[]) obj;
			for(int i=0; i<a.length; i++) {
				sb.append(a[i]);
				if(i<a.length-1) {
					sb.append(" ");
				}
			}
		} else if(type.equals(float[].class)) {
			float[] a = (float[]) obj;
			for(int i=0; i<a.length; i++) {
				sb.append(a[i]);
				if(i<a.length-1) {
					sb.append(" ");
				}
			}
		} else if(type.equals(double[].class)) {
			double[] a = (double[]) obj;
			for(int i=0; i<a.length; i++) {
				sb.append(a[i]);
				if(i<a.length-1) {
					sb.append(" ");
				}
			}
		}
		// A class that matches none of the seven array types gives empty text.
		return XMLElement.create("primitiveArray", sb.toString());
	}

	@Override
	public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer c) throws ParseException {
		// Splitting empty text would give one empty token, so empty text is read as an array of
		// length zero.
		String[] p = element.text.isEmpty() ? new String[0] : element.text.split("\\s");
		if(type.equals(boolean[].class)) {
			boolean[] a = new boolean[p.length];
			for(int i=0; i<p.length; i++) {
				// Boolean.parseBoolean is true only for "true" in any case, so any other token
				// reads as false instead of failing.
				a[i] = Boolean.parseBoolean(p[i]);
			}
			c.accept(a);
		} else if(type.equals(byte[].class)) {
			byte[] a = new byte[p.length];
			for(int i=0; i<p.length; i++) {
				// The numeric branches throw NumberFormatException on a token that does not parse
				// or is out of range, such as 300 for byte. Two spaces in a row also produce an
				// empty token that fails here.
				a[i] = Byte.parseByte(p[i]);
			}
			c.accept(a);		
		} else if(type.equals(short[].class)) {
			short[] a = new short[p.length];
			for(int i=0; i<p.length; i++) {
				a[i] = Short.parseShort(p[i]);
			}
			c.accept(a);		
		} else if(type.equals(int[].class)){
			int[] a = new int[p.length];
			for(int i=0; i<p.length; i++) {
				a[i] = Integer.parseInt(p[i]);
			}
			c.accept(a);		
		} else if(type.equals(long[].class)) {
			long[] a = new long[p.length];
			for(int i=0; i<p.length; i++) {
				a[i] = Long.parseLong(p[i]);
			}
			c.accept(a);		
		} else if(type.equals(float[].class)) {
			float[] a = new float[p.length];
			for(int i=0; i<p.length; i++) {
				a[i] = Float.parseFloat(p[i]);
			}
			c.accept(a);		
		} else if(type.equals(double[].class)) {
			double[] a = new double[p.length];
			for(int i=0; i<p.length; i++) {
				a[i] = Double.parseDouble(p[i]);
			}
			c.accept(a);		
		} else {
			// An unsupported array class yields a null value.
			c.accept(null);
		}
	}

	@Override
	public PropertyEditor createEditor(PropertyEditorListener l, Object obj, Property p) {
		return new DefaultPropertyEditor(l, p);
	}
}
