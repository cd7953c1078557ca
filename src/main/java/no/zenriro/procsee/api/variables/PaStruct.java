/*
 * Runtime class annotation carrying a name string, empty when omitted; each wrapper class here
 * sets one.
 */
package no.zenriro.procsee.api.variables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PaStruct {
    String name() default "";
}
