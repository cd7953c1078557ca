package no.zenriro.hvrc.utils.viewpoints;

import no.zenriro.hvrc.navigation.ViewpointData;

import org.jogamp.java3d.TransformGroup;

/**
 * A viewpoint with an annotation text.
 */
public class AnnotatedViewpointData extends ViewpointData {

    private StringBuffer annotation;

    /**
     * @param annotation the annotation text; null is an empty text
     */
    public AnnotatedViewpointData(String name, int id, TransformGroup tg, StringBuffer annotation) {
        super(name, id, tg);
        this.annotation = annotation == null ? new StringBuffer() : annotation;
    }

    /**
     * Takes name, id and transform group of the given viewpoint.
     * @param annotation the annotation text; null is an empty text
     */
    public AnnotatedViewpointData(ViewpointData data, StringBuffer annotation) {
        this(data.name, data.id, data.viewTg, annotation);
    }

    public String getText() {
        return annotation.toString();
    }

    public void setText(String text) {
        annotation = new StringBuffer(text);
    }
}
