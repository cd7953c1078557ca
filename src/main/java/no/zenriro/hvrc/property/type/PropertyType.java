package no.zenriro.hvrc.property.type;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.TypeInfo;
import no.zenriro.hvrc.property.editor.DefaultPropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.Transform3DEditor;
import no.zenriro.hvrc.property.editor.Tuple2Editor;
import no.zenriro.hvrc.property.editor.TupleEditor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.PosRotScale;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple3i;

/**
 * Describes how values of one class are written to and read from XML, edited, created and
 * interpolated. Types are registered per class; {@link #get(Class, Object)} finds the type of a
 * property from its declared class and current value.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class PropertyType {

	private static final Map<Class, PropertyType> types = new ConcurrentHashMap<>();

	static {
		register(Color.class, new ColorType());
		register(Font.class, new FontType());
		register(Insets.class, new InsetsType());
		register(Date.class, new DateType());
		register(File.class, new FileType());
		register(UUID.class, new UUIDType());
		register(KeyCode.class, new KeyCodeType());
		register(Material.class, new MaterialType());
		register(Appearance.class, new AppearanceType());
		register(PosRotScale.class, new PosRotScaleType());
	}

	/**
	 * Registers the type used for values of cls and its subclasses; a later registration for the
	 * same class replaces the earlier one.
	 */
	public static void register(Class cls, PropertyType type) {
		types.put(cls, type);
	}

	/**
	 * The type for a property of declared class cls holding value (may be null). Looks at the
	 * declared class first and at the value's class when the declared one is unknown (e.g. Number
	 * holding a Double). Returns null when no type handles either.
	 */
	public static PropertyType get(Class cls, Object value) {
		if (cls == null) {
			return null;
		}
		PropertyType type = find(cls);
		if (type == null && value != null) {
			type = find(value.getClass());
		}
		return type == null ? null : type.fromValue(value);
	}

	private static PropertyType find(Class cls) {
		PropertyType type = types.get(cls);
		if (type != null) {
			return type;
		}
		if (cls.isPrimitive() || new TypeInfo(cls).isPrimitive()) {
			return new PrimitiveType(cls);
		}
		if (Enum.class.isAssignableFrom(cls)) {
			// a constant with a body has an anonymous subclass of the enum
			return new EnumType(cls.isEnum() ? cls : cls.getSuperclass());
		}
		if (cls.isArray() && cls.getComponentType().isPrimitive()) {
			return new PrimitiveArrayType(cls);
		}
		if (cls == Array.class) {
			return new ArrayType(Object.class);
		}
		if (Tuple3i.class.isAssignableFrom(cls)) {
			return new TupleiType(cls);
		}
		if (Tuple3f.class.isAssignableFrom(cls)) {
			return new TupleType(cls);
		}
		if (Tuple2f.class.isAssignableFrom(cls)) {
			return new Tuple2Type(cls);
		}
		if (Transform3D.class.isAssignableFrom(cls)) {
			return new Transform3DType(cls);
		}
		// the most specific registered superclass or interface
		Class best = null;
		for (Class registered : types.keySet()) {
			if (registered.isAssignableFrom(cls) && (best == null || best.isAssignableFrom(registered))) {
				best = registered;
			}
		}
		return best == null ? null : types.get(best);
	}

	/**
	 * Reads one value of the given type from element. Without an XMLIn a fresh one is used and its
	 * post processing run, so deferred readers deliver before this returns.
	 */
	public static Object readObject(PropertyType type, XMLElement element, XMLIn in) throws ParseException {
		XMLIn xmlIn = in != null ? in : new XMLIn();
		Object[] result = new Object[1];
		type.readObject(element, xmlIn, obj -> result[0] = obj);
		if (in == null) {
			xmlIn.doPostProcess();
		}
		return result[0];
	}

	/**
	 * The id the output gives obj, or "" for null or an object without id.
	 */
	protected static String getId(Object obj, XMLOut out) {
		String id = obj == null || out == null ? null : out.getId(obj);
		return id == null ? "" : id;
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	public abstract Class getType();

	public abstract XMLElement writeObject(Object value, XMLOut out);

	public abstract void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException;

	/**
	 * A type bound to the value's class; this type when it needs no binding.
	 */
	public PropertyType fromValue(Object value) {
		return this;
	}

	/**
	 * Edits the property as the text of its XML element.
	 */
	public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
		return new DefaultPropertyEditor(listener, property);
	}

	/**
	 * A new value made by the public no-argument constructor of the type, or null when it has none.
	 */
	public Object newInstance() {
		try {
			return getType().getConstructor().newInstance();
		} catch (NoSuchMethodException | InstantiationException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to create " + getType().getName(), e);
		}
	}

	/**
	 * A copy made by writing the value to XML and reading it back.
	 */
	public Object clone(Object value) {
		try {
			return readObject(this, writeObject(value, new XMLOut()), null);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Failed to clone " + value, e);
		}
	}

	/**
	 * Only ordered types limit a value; others are returned as they are.
	 */
	public Object clamp(Object value, Object min, Object max) {
		return value;
	}

	/**
	 * u = 0 gives a and u = 1 gives b; values that cannot be blended switch to b.
	 *
	 * @param shortestPath whether angles take the shortest way round
	 */
	public Object interpolateLinear(Object a, Object b, float u, boolean shortestPath) {
		return MathUtils.interpolateObject(a, b, u);
	}

	/**
	 * The Hermite curve from i1 to i2, shaped by i0 and i3. Types without a curve go linear.
	 */
	public Object interpolateHermite(Object i0, Object i1, Object i2, Object i3, MathUtils.HermitConstants hc, boolean shortestPath) {
		return interpolateLinear(i1, i2, hc.t, shortestPath);
	}

	/**
	 * Holds a until u reaches 1.
	 */
	public Object interpolateDiscrete(Object a, Object b, float u, boolean shortestPath) {
		return u < 1 ? a : b;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// the vecmath and Java3D value types

	/**
	 * Base of the types written as a list of floats; values are instances of the bound class.
	 */
	private abstract static class FloatsType extends PropertyType {
		final Class type;
		private final String elementName;

		FloatsType(Class type, String elementName) {
			this.type = type;
			this.elementName = elementName;
		}

		@Override
		public Class getType() {
			return type;
		}

		abstract float[] toFloats(Object value);

		abstract void set(Object value, float[] floats);

		@Override
		public XMLElement writeObject(Object value, XMLOut out) {
			return XMLElement.create(elementName, value == null ? "" : XMLUtils.fromFloats(toFloats(value)));
		}

		@Override
		public void readObject(XMLElement element, XMLIn in, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
			String text = element.text == null ? "" : element.text.trim();
			if (text.isEmpty()) {
				consumer.accept(null);
				return;
			}
			Object value = newInstance();
			try {
				set(value, XMLUtils.toFloats(text.split("\\s+")));
			} catch (RuntimeException e) {
				throw new ParseException(text, 0);
			}
			consumer.accept(value);
		}

		/** A new instance of the bound class holding v. */
		Object copy(Object v) {
			Object o = newInstance();
			set(o, toFloats(v));
			return o;
		}
	}

	private static class TupleType extends FloatsType {
		TupleType(Class type) {
			super(type, "tuple");
		}

		@Override
		public PropertyType fromValue(Object value) {
			return value == null ? this : new TupleType(value.getClass());
		}

		@Override
		float[] toFloats(Object value) {
			Tuple3f t = (Tuple3f) value;
			return new float[] { t.x, t.y, t.z };
		}

		@Override
		void set(Object value, float[] f) {
			((Tuple3f) value).set(f[0], f[1], f[2]);
		}

		@Override
		public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
			return new TupleEditor(listener, property);
		}

		@Override
		public Object interpolateLinear(Object a, Object b, float u, boolean shortestPath) {
			Tuple3f out = (Tuple3f) newInstance();
			out.interpolate((Tuple3f) a, (Tuple3f) b, u);
			return out;
		}

		@Override
		public Object interpolateHermite(Object i0, Object i1, Object i2, Object i3, MathUtils.HermitConstants hc, boolean shortestPath) {
			return copy(MathUtils.interpolateTuple((Tuple3f) i0, (Tuple3f) i1, (Tuple3f) i2, (Tuple3f) i3, hc));
		}
	}

	private static class Tuple2Type extends FloatsType {
		Tuple2Type(Class type) {
			super(type, "tuple2");
		}

		@Override
		public PropertyType fromValue(Object value) {
			return value == null ? this : new Tuple2Type(value.getClass());
		}

		@Override
		float[] toFloats(Object value) {
			Tuple2f t = (Tuple2f) value;
			return new float[] { t.x, t.y };
		}

		@Override
		void set(Object value, float[] f) {
			((Tuple2f) value).set(f[0], f[1]);
		}

		@Override
		public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
			return new Tuple2Editor(listener, property);
		}

		@Override
		public Object interpolateLinear(Object a, Object b, float u, boolean shortestPath) {
			Tuple2f out = (Tuple2f) newInstance();
			out.interpolate((Tuple2f) a, (Tuple2f) b, u);
			return out;
		}

		@Override
		public Object interpolateHermite(Object i0, Object i1, Object i2, Object i3, MathUtils.HermitConstants hc, boolean shortestPath) {
			return copy(MathUtils.interpolateTuple2((Tuple2f) i0, (Tuple2f) i1, (Tuple2f) i2, (Tuple2f) i3, hc));
		}
	}

	/**
	 * Transform3D and its subclasses (Mat4), written as the 16 matrix elements row by row.
	 */
	private static class Transform3DType extends FloatsType {
		Transform3DType(Class type) {
			super(type, "transform");
		}

		@Override
		public PropertyType fromValue(Object value) {
			return value == null ? this : new Transform3DType(value.getClass());
		}

		@Override
		float[] toFloats(Object value) {
			float[] f = new float[16];
			((Transform3D) value).get(f);
			return f;
		}

		@Override
		void set(Object value, float[] f) {
			((Transform3D) value).set(f);
		}

		@Override
		public PropertyEditor createEditor(PropertyEditorListener listener, Object value, Property property) {
			return new Transform3DEditor(listener, property);
		}

		/**
		 * Rotation through quaternions, translation and scale linearly.
		 */
		@Override
		public Object interpolateLinear(Object a, Object b, float u, boolean shortestPath) {
			return copy(MathUtils.interpolateTransform(new Mat4((Transform3D) a), new Mat4((Transform3D) b), u));
		}
	}
}
