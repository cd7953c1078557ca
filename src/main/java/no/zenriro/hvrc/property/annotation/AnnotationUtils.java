/*
 * Resolves resource bundles from @I18N annotations on classes, fields and methods, and uses them
 * to label Property fields, check bundle coverage and apply @ReadOnly. A field's bundle is
 * resolved by getBundle2: an ignore flag on the declaring class wins, then the field's own
 * annotation, then the class annotation through getBundle(Class). Bundle keys come from getKey: an
 * explicit annotation key, otherwise the Property's own name. instanciateAllPropertyOwners scans
 * the classpath, builds each owner and reports gaps on System.err. i18n and applyReadOnly work on
 * one existing owner.
 */
package no.zenriro.hvrc.property.annotation;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.util.ReflectUtil;
import no.zenriro.hvrc.utils.util.SafeBundle;

public class AnnotationUtils {

    /**
     * Generic method for finding and instantiating all property owners.
     * 
     * <pre>
     * Checks that:
     * 1. All classes is possible to construct.
     * 2. All @I18N annotations matches bundle files
     * </pre>
     * 
     * Classes without a public no-argument constructor are reported and skipped.
     */
    public static void instanciateAllPropertyOwners(Class baseClass, String packagePrefix) {
        // Raw iteration: ClassFinder only returns classes that start with the prefix and are
        // assignable to baseClass.
        for (Object element : ClassFinder.getClasses(baseClass, packagePrefix)) {
            Class c = (Class) element;
            try {
                // Abstract classes are skipped before the constructor check, so they are neither
                // built nor reported.
                if (Modifier.isAbstract(c.getModifiers())) {
                    continue;
                }
                try {
                    // getConstructor only finds a public no-argument constructor, so classes
                    // without one are reported before PropertyOwnerFactory.create is reached.
                    c.getConstructor();
                } catch (NoSuchMethodException e) {
                    System.err.println("PropertyOwner has no default constructor: " + c);
                    continue;
                }
                
                if (c.getAnnotation(I18N.class) != null) {
                    // The class-level key is the simple class name, the same key getI18NClassName
                    // looks up.
                    if (getBundle(c) == null || !getBundle(c).contains(c.getSimpleName())) {
                        System.err.println("Missing pretty class name: " + c.getName());
                    }
                }

                // An instance is needed because getKey falls back to the name held by each
                // Property value, which only exists on a built object.
                PropertyOwner o = PropertyOwnerFactory.create(c);                
                List<Field> propFields = ReflectUtil.getFieldsOfType(c, Property.class);
                for (Field f : propFields) {
                    try {
                        I18N i18n = f.getAnnotation(I18N.class);
                        // Skipping here keeps fields marked ignore out of the "missing bundle"
                        // report, since getBundle2 would return null for them as well.
                        if (i18n != null && i18n.ignore()) {
                            continue;
                        }
                        SafeBundle bundle = getBundle2(f);
                        // Null also results when neither the field nor its declaring class carries
                        // @I18N, so such fields are reported as missing a bundle.
                        if (bundle == null || !bundle.exists()) {
                            System.err.println("missing bundle: " + c.getName() + "." + f.getName());
                            continue;
                        }
                        // Each field has its own try, so a failing field prints its trace and the
                        // loop continues with the next field.
                        String key = getKey((Property) f.get(o), f.getAnnotation(I18N.class));
                        if (bundle.get(key) == null) {
                            System.err.println("Missing resource: " + c.getName() + "." + f.getName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // A failure outside the per-field loop, for example in
                // PropertyOwnerFactory.create, skips the rest of that class and moves on to the
                // next one.
                System.err.println("Failed " + c + ". " + e.getMessage());
            }
        }
    }

    public static String getI18NClassName(Class c) {
        SafeBundle bundle = getBundle(c);
        return bundle != null ? bundle.get(c.getSimpleName()) : c.getSimpleName();
    }

    /**
     * Sets each Property field's display name from its bundle. Fields with no bundle, or with no
     * entry for their key, keep their current display name.
     */
    public static void i18n(PropertyOwner o) {
        List<Field> propFields = ReflectUtil.getFieldsOfType(o.getClass(), Property.class);
        for (Field f : propFields) {
            try {
                SafeBundle bundle = getBundle2(f);
                if (bundle == null || !bundle.exists()) {
                    continue;
                }
                Property p = (Property) f.get(o);
                String i18Name = bundle.get(getKey(p, f.getAnnotation(I18N.class)));
                if (i18Name != null) {
                    p.setDisplayName(i18Name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static SafeBundle getBundle2(Field f) {
        if (ignore(f.getDeclaringClass())) {
            return null;
        }
        I18N annotation = f.getAnnotation(I18N.class);
        if (annotation != null) {
            if (annotation.ignore()) {
                return null;
            } else {
                return getBundle(f);
            }
        }
        return getBundle(f.getDeclaringClass());
    }

    private static boolean ignore(Class c) {
        I18N annotation = (I18N) c.getAnnotation(I18N.class);
        return annotation != null && annotation.ignore();
    }

    private static String getKey(Property p, I18N anotation) {
        return anotation == null || anotation.ignore() || anotation.key().isEmpty() ? p.getName() : anotation.key();
    }

    public static SafeBundle getBundle(Class c) {
        return getBundle(c, c.getPackage());
    }

    /**
     * The field's own bundle name is only used when it is non-empty. An unannotated field, or one
     * with an empty bundle name, defers to its declaring class.
     */
    public static SafeBundle getBundle(Field f) {
        I18N anotation = f.getAnnotation(I18N.class);
        boolean useDeclaringClassBundle = anotation == null || (!anotation.ignore() && anotation.bundle().isEmpty());
        if (useDeclaringClassBundle) {
            return getBundle(f.getDeclaringClass());
        }
        return getBundle(f, f.getDeclaringClass().getPackage());
    }

    /**
     * The ignore flag is checked before the bundle name, so ignore wins even when a bundle is
     * named.
     */
    public static SafeBundle getBundle(AnnotatedElement anItem, Package pakke) {
        I18N anotation = anItem.getAnnotation(I18N.class);
        if (anotation == null) {
            return null;
        }
        if (anotation.ignore()) {
            return null;
        }
        if (anotation.bundle().isEmpty()) {
            return SafeBundle.createBundleFromPackage(pakke);
        }
        return new SafeBundle(anotation.bundle());
    }

    public static void applyReadOnly(PropertyOwner o) {
        List<Field> propFields = ReflectUtil.getFieldsOfType(o.getClass(), Property.class);
        for (Field f : propFields) {
            try {
                Property p = (Property) f.get(o);
                ReadOnly readOnly = f.getAnnotation(ReadOnly.class);
                if (readOnly != null) {
                    p.setReadOnly(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getDisplayName(Method m) {
        I18N anotation = m.getAnnotation(I18N.class);
        boolean useDeclaringClassBundle = anotation == null || (!anotation.ignore() && anotation.bundle().isEmpty());
        final SafeBundle bundle = useDeclaringClassBundle ? getBundle(m.getDeclaringClass()) : new SafeBundle(anotation.bundle());
        if (bundle != null) {
            // The key is chosen without looking at the ignore flag: a non-empty annotation key,
            // otherwise the method name.
            return bundle.get(anotation != null && !anotation.key().isEmpty() ? anotation.key() : m.getName());
        } else {
            return m.getName();
        }
    }
}
