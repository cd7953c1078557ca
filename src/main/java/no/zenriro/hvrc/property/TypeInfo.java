/*
 * Wraps a Class and answers which kind of value it holds. The numeric and boolean checks accept
 * both the boxed class and the primitive class, while String, File and Color need an exact match.
 */
package no.zenriro.hvrc.property;

import java.awt.Color;
import java.io.File;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

public class TypeInfo {
	public final Class type;
	
	public TypeInfo(Class type) {
		this.type = type;
	}
	
	public TypeInfo(Property property) {
		this.type = property.getType();
	}
	
	public boolean isFloat() {
		// Matches either Float.class or float.class.
		return type.equals(Float.class) || type.equals(float.class);
	}
	
	public boolean isDouble() {
		return type.equals(Double.class) || type.equals(double.class);
	}
	
	public boolean isInteger() {
		return type.equals(Integer.class) || type.equals(int.class);
	}
	
	public boolean isLong() {
		return type.equals(Long.class) || type.equals(long.class);
	}
	
	public boolean isByte() {
		return type.equals(Byte.class) || type.equals(byte.class);
	}
	
	public boolean isShort() {
		return type.equals(Short.class) || type.equals(short.class);
	}
	
	public boolean isBoolean() {
		return type.equals(Boolean.class) || type.equals(boolean.class);
	}
	
	public boolean isString() {
		return type.equals(String.class);
	}
	
	/**
	 * Counts String as well as the numeric and boolean kinds.
	 */
	public boolean isPrimitive() {
		return isFloat()
				|| isDouble()
				|| isInteger()
				|| isLong()
				|| isByte()
				|| isShort()
				|| isBoolean()
				|| isString();
	}
	
	public boolean isTuple() {
		// Uses isAssignableFrom, so subclasses of Tuple3f also match, unlike the exact checks
		// above.
		return Tuple3f.class.isAssignableFrom(type);
	}
	
	public boolean isTransform3D() {
		return Transform3D.class.isAssignableFrom(type);
	}
	
	public boolean isFile() {
		return type.equals(File.class);
	}

	public boolean isEnum(){
		return type.isEnum();
	}

	public boolean isColor() {
		return type.equals(Color.class);
	}
}
