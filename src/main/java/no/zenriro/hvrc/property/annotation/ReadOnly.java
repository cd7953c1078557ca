/*
 * Marks a Property field that AnnotationUtils.applyReadOnly switches to read-only; runtime
 * retention lets reflection see it.
 */
package no.zenriro.hvrc.property.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ReadOnly {

}
