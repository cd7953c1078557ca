/*
 * Runtime method marker that PcTestData reads to find setters to fill and at(int) accessors to
 * walk.
 */
package no.zenriro.procsee.api.variables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PaField {
}
