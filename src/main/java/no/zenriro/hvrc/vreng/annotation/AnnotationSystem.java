/*
 * Holds the annotation list as a world system property named "AnnotationList";
 * AnnotationListHandler falls back to it after the component.
 */
package no.zenriro.hvrc.vreng.annotation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.vreng.core.SimulationSystem;

public class AnnotationSystem extends SimulationSystem {

    public final Property<AnnotationList> annotationList =
        addObjectProperty("AnnotationList", new AnnotationList());

}
