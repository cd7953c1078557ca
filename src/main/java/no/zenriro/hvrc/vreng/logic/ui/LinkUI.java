/*
 * Ties a Link to a LinkVisualisation that draws it, and registers itself as the link's ui.
 * Selection, flashing, hit testing and the drawn node are all handed to the visualisation. bind
 * attaches the curve ends to the scene coordinates held by the pin UIs.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.scene.Node;
import javafx.scene.shape.Shape;

import no.zenriro.hvrc.vreng.logic.Link;

public class LinkUI implements Selectable {

    public final Link link;

    private final LinkVisualisation linkVisualisation;

    public LinkUI(final Link link) {
        this.link = link;
        link.ui = this;
        linkVisualisation = new LinkVisualisation(this);
    }

    public void bind() {
        // Both pins must already have a ui. The curve then starts at the output pin's scene
        // coordinates and ends at the input pin's.
        linkVisualisation.bind(link.getOutputPin().ui.sceneX, link.getOutputPin().ui.sceneY, link.getInputPin().ui.sceneX, link
                .getInputPin().ui.sceneY);
    }

    public void unbind() {
        linkVisualisation.unbind();
    }

    public Node getNode() {
        return linkVisualisation.getNode();
    }

    public void flash() {
        linkVisualisation.flash();
    }

    @Override
    public void setSelected(final boolean selected) {
        linkVisualisation.setSelected(selected);
    }

    @Override
    public boolean intersects(final Shape shape) {
        return linkVisualisation.intersects(shape);
    }

}
