package no.zenriro.hvrc.property;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;

public class PropertyOwnerFactory {
	public interface UnknownTypeFactory {
		/**
		 * Called while reading nested property owner elements if none of the
		 * ClassLoaders could create a class matching the type string.
		 * 
		 * @param type the resolved type string
		 * @param elem the element describing the owner
		 * @return the property owner, null if unhandled.
		 */
		PropertyOwner createUnknown(String type, XMLElement elem);
	}

	/**
	 * Iteration in create works on a snapshot, so registering a loader concurrently does not throw
	 * ConcurrentModificationException.
	 */
	private static final List<ClassLoader> classLoaders = new CopyOnWriteArrayList<>();
	private static UnknownTypeFactory unknownTypeFactory = null;

	public static void registerUnknownTypeFactory(UnknownTypeFactory propertyOwnerFactory) {
		PropertyOwnerFactory.unknownTypeFactory = propertyOwnerFactory;
	}

	public static boolean hasUnknownTypeFactory() {
		return (unknownTypeFactory != null);
	}

	public static PropertyOwner createUnknown(String type, XMLElement elem) {
		if (unknownTypeFactory != null) {
			return unknownTypeFactory.createUnknown(type, elem);
		} else {
			return null;
		}
	}

	/**
	 * Register a class loader to be used by this factory when trying to
	 * instantiate any PropertyOwner class.
	 * <p>
	 * Please note that all the ClassLoaders registered in this way will be
	 * tried <b>after</b> the internal ClassLoader of this class.
	 * 
	 * @param loader the class loader to add
	 */
	public static void registerClassLoader(ClassLoader loader) {
		classLoaders.add(loader);
	}

	/**
	 * Tries this class's own loader first, then the registered loaders in the order they were
	 * added. It stops at the first one that yields an owner.
	 */
	public static PropertyOwner create(String type) {
		try {
			PropertyOwner o = create(type, PropertyOwnerFactory.class.getClassLoader());
			for (ClassLoader cl : classLoaders) {
				if (o != null) {
					break;
				}
				o = create(type, cl);
			}
			return o;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null if the class is missing, is not a PropertyOwner, or fails to load. This lets
	 * the caller fall through to the next loader.
	 */
	public static PropertyOwner create(String type, ClassLoader cl) {
		Class<? extends PropertyOwner> clazz;
		try {
			// initialize=false keeps static initializers from running until the class is known to
			// be a PropertyOwner.
			Class<?> loaded = Class.forName(type, false, cl);
			if (!PropertyOwner.class.isAssignableFrom(loaded)) {
				return null;
			}
			clazz = loaded.asSubclass(PropertyOwner.class);
		} catch (Exception e) {
			return null;
		}
		return create(clazz);
	}

	/**
	 * Needs an accessible no-arg constructor. Linkage errors are caught too. If construction fails
	 * the result is null; if i18n or applyReadOnly fails, the instance is still returned, only
	 * partly set up.
	 */
	public static <T extends PropertyOwner> T create(Class<T> clazz) {
		T p = null;
		try {
			p = clazz.getDeclaredConstructor().newInstance();
			AnnotationUtils.i18n(p);
			AnnotationUtils.applyReadOnly(p);
		} catch (UnsatisfiedLinkError | NoClassDefFoundError | Exception e) {
			e.printStackTrace();
		}
		return p;
	}

}
