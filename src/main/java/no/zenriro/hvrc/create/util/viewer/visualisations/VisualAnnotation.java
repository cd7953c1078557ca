/*
 * Lets an object collect annotation visualisations and toggle them together.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations;

public interface VisualAnnotation {

    void addVisualAnnotation( NeoVisualisation annotation );

    void setAnnotationsVisible( boolean visible );

}
