/*
 * Retained at runtime so the flags can be read by reflection; DelayedActivation.update, for
 * example, sets runInEditor to true.
 */
package no.zenriro.hvrc.vreng.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//! Annotation for designating event-invoked methods of a SimulationComponent.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventMethod {
   String name() default "";
   int priority() default 0;
   boolean runInEditor() default false;
}
