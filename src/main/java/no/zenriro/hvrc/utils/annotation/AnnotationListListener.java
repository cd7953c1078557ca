/*
 * Callbacks AnnotationList makes after an annotation is added or removed, or after the list is
 * cleared.
 */
package no.zenriro.hvrc.utils.annotation;

public interface AnnotationListListener {

    public void annotationAdded(Annotation annotation);

    public void annotationRemoved(Annotation annotation);

    public void listCleared();
}
