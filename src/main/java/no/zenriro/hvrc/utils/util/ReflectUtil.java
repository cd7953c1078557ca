package no.zenriro.hvrc.utils.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectUtil {

	/**
	 * The non-static fields of c and its superclasses whose type is type or a subtype of it,
	 * superclass fields first, each in declaration order. The fields are made accessible.
	 */
	public static List<Field> getFieldsOfType(Class<?> c, Class<?> type) {
		List<Field> result = new ArrayList<>();
		if (c == null || c == Object.class) {
			return result;
		}
		result.addAll(getFieldsOfType(c.getSuperclass(), type));
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && type.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * A shallow copy: through the object's public clone() if it is Cloneable, else a new instance
	 * made with its no-argument constructor and every non-static field copied.
	 *
	 * @throws IllegalArgumentException if the object can be copied neither way
	 */
	public static Object clone(Object o) {
		if (o == null) {
			return null;
		}
		try {
			if (o instanceof Cloneable) {
				return o.getClass().getMethod("clone").invoke(o);
			}
			Constructor<?> constructor = o.getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			Object copy = constructor.newInstance();
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(copy, f.get(o));
					}
				}
			}
			return copy;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalArgumentException("Cannot clone " + o.getClass().getName(), e);
		}
	}

	/**
	 * The public getter of a bean property: get&lt;Name&gt;() or is&lt;Name&gt;(), or null if
	 * there is none.
	 */
	public static Method getReadMethod(Object bean, String propertyName) {
		String name = capitalize(propertyName);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				return bean.getClass().getMethod(prefix + name);
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		return null;
	}

	/**
	 * The public setter set&lt;Name&gt;(type) of a bean property, or null if there is none.
	 */
	public static Method getWriteMethod(Object bean, String propertyName, Class<?> type) {
		try {
			return bean.getClass().getMethod("set" + capitalize(propertyName), type);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static String capitalize(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
