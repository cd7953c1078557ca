package no.zenriro.hvrc.vreng.logic.ui;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.paint.Color;

import no.zenriro.hvrc.vreng.logic.Pin;

/**
 * The shape of a pin on a node. sceneX/sceneY give where links attach, in root pane coordinates;
 * the state sets the outline colour while the mouse works with the pin.
 */
public abstract class PinUI {

    public enum State {
        NORMAL(Color.BLACK),
        MOUSE_OVER(Color.YELLOW),
        /** The pin a new link is dragged from. */
        DRAG_START(Color.ORANGE),
        /** A pin a new link is dragged over. */
        DRAG_OVER(Color.LIMEGREEN);

        private final Color color;

        State(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }

    public final Pin pin;
    public final DoubleProperty sceneX = new SimpleDoubleProperty();
    public final DoubleProperty sceneY = new SimpleDoubleProperty();

    protected PinUI(Pin pin) {
        this.pin = pin;
    }

    /** The shape that takes the mouse events. */
    public abstract Node getNode();

    public abstract void setState(State state);
}
