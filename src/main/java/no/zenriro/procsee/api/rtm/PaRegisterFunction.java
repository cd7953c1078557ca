package no.zenriro.procsee.api.rtm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows a field, the annotated function, in PcRTM tpo be treated as a Cmix event, ACI or ACG.
 * This is done by generating a proxy for the function. The proxy implements that interface for the name of the
 * annotated function. In cases the name() attribute is specified, the string value will be used instead.
 * 
 * This annotation assumes that the annotated method has a correct signature connecting it to the corresponding
 * interface(e.g. Cmix event).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PaRegisterFunction {
    /**
     * The name of the corresponding interface. Note that this must be exactly the same(case included) as the
     * corresponding interface name. If not the annotation and the signature of the method will not match the interface.
     * The resulting behavior is undefined, but most likely java.lang.NoSuchMethodException.
     */
    String name() default "";
}
