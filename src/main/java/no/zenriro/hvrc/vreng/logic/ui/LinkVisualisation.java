/*
 * Draws a link as a cubic curve between two points given as bindable coordinates. Both control
 * points lie horizontally beside their end, offset by half the straight distance between the ends.
 * This makes the curve leave and enter level and bow more as the ends move apart. The stroke
 * colour comes from getPaint, which every state setter calls again after changing the state.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.animation.StrokeTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.Pin;

public class LinkVisualisation {

    private final CubicCurve cubic;

    private StrokeTransition transition;

    /**
     * Holds the straight-line distance between the two ends while bound.
     */
    private final DoubleProperty length;

    private LinkUI linkUI;

    private boolean selected;

    /**
     * Holds the pin given to setCreating. It changes the colour chosen by getPaint.
     */
    private Pin creatingPin;

    public LinkVisualisation(final LinkUI linkUI) {
        cubic = new CubicCurve();
        transition = new StrokeTransition(Duration.seconds(0.25), cubic);
        length = new SimpleDoubleProperty();
        this.linkUI = linkUI;

        cubic.setStroke(getPaint());
        cubic.setStrokeWidth(4);
        cubic.setStrokeLineCap(StrokeLineCap.ROUND);
        cubic.setFill(null);
    }

    public Node getNode() {
        return cubic;
    }

    public void bind(final DoubleProperty outputX, final DoubleProperty outputY, final DoubleProperty triggerX, final DoubleProperty triggerY) {
        cubic.startXProperty().bind(outputX);
        cubic.startYProperty().bind(outputY);
        cubic.endXProperty().bind(triggerX);
        cubic.endYProperty().bind(triggerY);

        // For example, with the output at (0,0) and the input at (300,400), the length is 500. The
        // first control point is then (250,0) and the second (50,400).
        final DoubleBinding divide = Bindings.divide(length, 2.0);
        cubic.controlX1Property().bind(Bindings.add(cubic.startXProperty(), divide));
        // Giving each control point its end's y makes the curve horizontal where it meets each
        // pin.
        cubic.controlY1Property().bind(cubic.startYProperty());
        cubic.controlX2Property().bind(Bindings.subtract(cubic.endXProperty(), divide));
        cubic.controlY2Property().bind(cubic.endYProperty());

        // The distance is recomputed whenever any of the four end coordinates changes.
        length.bind(Bindings.createDoubleBinding(() -> {
            final double dx = triggerX.get() - outputX.get();
            final double dy = triggerY.get() - outputY.get();
            return Math.sqrt(dx * dx + dy * dy);
        }, triggerX, triggerY, outputX, outputY));
    }

    /**
     * After unbinding, the curve keeps the coordinates it last had until they are set or bound
     * again.
     */
    public void unbind() {
        cubic.startXProperty().unbind();
        cubic.startYProperty().unbind();
        cubic.endXProperty().unbind();
        cubic.endYProperty().unbind();
        cubic.controlX1Property().unbind();
        cubic.controlY1Property().unbind();
        cubic.controlX2Property().unbind();
        cubic.controlY2Property().unbind();
        length.unbind();
    }

    public void flash() {
        transition.setFromValue(Color.WHITE);
        // The stroke fades from white back to the current paint over a quarter second.
        transition.setToValue((Color) getPaint());
        transition.playFromStart();
    }

    public boolean intersects(final Shape shape) {
        // Shape.intersect builds the actual geometric overlap of the stroked curve and the shape.
        // An empty result means they do not touch, so this test is exact rather than bounding-box
        // based.
        return !LogicUtils.isPathEmpty(Shape.intersect(cubic, shape));
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
        cubic.setStroke(getPaint());
    }

    public void setCreating(final Pin pin) {
        creatingPin = pin;
        cubic.setStroke(getPaint());
    }

    public void setLinkUI(final LinkUI linkUI) {
        this.linkUI = linkUI;
        cubic.setStroke(getPaint());
    }

    /**
     * Without a linkUI, the colour is the creating pin's colour, or grey if there is none. With a
     * linkUI, checks go in order: yellow if the link is not assignable; yellow if a pin is set and
     * the link is already assigned; blue if selected; otherwise the colour of the input pin, or of
     * the output pin when there is no input pin.
     */
    private Paint getPaint() {
        if (linkUI == null) {
            if (creatingPin != null) {
                return LogicUtils.getPinColor(creatingPin);
            } else {
                return Color.GRAY;
            }
        } else {
            if (!linkUI.link.isAssignable()) {
                return Color.YELLOW;
            } else if (creatingPin != null && linkUI.link.isAssigned()) {
                return Color.YELLOW;
            } else if (selected) {
                return Color.BLUE;
            } else {
                return LogicUtils.getPinColor(linkUI.link.getInputPin() != null ? linkUI.link.getInputPin() : linkUI.link.getOutputPin());
            }
        }
    }

}
