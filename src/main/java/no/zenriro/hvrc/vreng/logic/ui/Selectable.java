/*
 * Contract for UI elements that the RootPane marquee can hit-test and mark as selected.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.scene.shape.Shape;

public interface Selectable {

    public void setSelected(boolean selected);
    public boolean intersects(Shape shape);
}
