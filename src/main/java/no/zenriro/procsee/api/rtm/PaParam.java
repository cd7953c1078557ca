package no.zenriro.procsee.api.rtm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate arguments to Comix events and ACGs.
 * If no name and/or size attribute is specified, PcComixFramework will automatically find an estimate value based on
 * the format specified in the corresponding method annotated with PaRegisterFunction. If no name is specified on a
 * field, a default argument[arrayIndex][argumentIndex] will be added to it. This makes it possible to edit the format
 * of the argument without also having to edit it in the Comix Implementation(.inc) - file.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface PaParam {
    /**
     * The name of the parameter. This will be used along with "argument" in the corresponding arrayIndex "property"
     * file. If not specified a default name of argument[argumentIndex][arrayIndex] will be used for the parameter.
     */
	String name() default "";
    /**
     * Sets the size of the array to be initialized by PcComixFramework. The size cannot be overwritten by changed
     * in the PcComixFramework argument file. The size attribute must be set to a positive number. If the size is left
     * unset, PcComixFramework will compute the array size from the formatting in the PcRTM argument file.
     */
	int size() default 0;
}
