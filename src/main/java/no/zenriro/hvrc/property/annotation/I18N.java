package no.zenriro.hvrc.property.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the resource bundle and key a property owner class, a Property field or a method is
 * translated with. An empty bundle means the bundle of the declaring package (or of the declaring
 * class for fields and methods); an empty key means the property, class or method name. Ignored
 * elements are not translated. Read through reflection by AnnotationUtils.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface I18N {

    /** Bundle base name, e.g. "no/zenriro/hvrc/vreng/vreng"; empty for the default bundle. */
    String bundle() default "";

    /** Resource key; empty for the element's own name. */
    String key() default "";

    /** True when the element is not translated. */
    boolean ignore() default false;
}
