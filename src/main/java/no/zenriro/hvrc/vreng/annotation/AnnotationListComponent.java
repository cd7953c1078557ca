/*
 * Holds a world's annotation list as an object property named "AnnotationList", starting empty;
 * AnnotationListHandler checks it first.
 */
package no.zenriro.hvrc.vreng.annotation;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class AnnotationListComponent extends SimulationComponent {

    public final Property<AnnotationList> annotationList =
        addObjectProperty("AnnotationList", new AnnotationList());

}
