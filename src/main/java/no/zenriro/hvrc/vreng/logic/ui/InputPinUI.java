/*
 * Draws an input pin inside a node's group. The pin is a small right-pointing triangle for signal
 * links and a circle otherwise, placed at x 15 and the given y, with its name as a label to the
 * right. The pin's position in root-pane coordinates is written into the inherited sceneX and
 * sceneY, where link curves read their end points. The constructor registers itself as the pin's
 * ui. setState only recolours the outline.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Transform;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.LogicUtils;

public class InputPinUI extends PinUI {

    private final Shape shape;

    public final InputPin inputPin;

    public Text triggerText;

    public InputPinUI(final InputPin inputPin, final Group root, final double y, final String name) {
        super(inputPin);

        shape = inputPin.getLinkType() == Link.Type.SIGNAL ? createPlayShape(5) : new Circle(5);
        this.inputPin = inputPin;
        shape.setFill(LogicUtils.getPinColor(inputPin));
        shape.setStroke(PinUI.State.NORMAL.getColor());
        shape.setStrokeWidth(2);
        shape.setTranslateX(15);
        shape.setTranslateY(y);

        // The label starts at x 25, just right of the pin. Its baseline sits 5 below the pin
        // centre, and it ignores the mouse so it does not catch pointer events.
        triggerText = new Text(25, y + 5, name);
        triggerText.setMouseTransparent(true);

        root.getChildren().addAll(shape, triggerText);
        updateScenePosition();
        inputPin.ui = this;
    }

    /**
     * The pin's origin is mapped into root-pane coordinates. Subtracting 15 removes the pin's own
     * x offset, so sceneX is the group's left edge while sceneY is the pin centre.
     */
    public void updateScenePosition() {
        final Transform localToRootPane = RootPane.localToRootPane(shape);
        final Point2D tmp = localToRootPane.transform(0, 0);
        sceneX.set(tmp.getX() - 15);
        sceneY.set(tmp.getY());
    }

    @Override
    public Node getNode() {
        return shape;
    }

    @Override
    public void setState(final PinUI.State state) {
        shape.setStroke(state.getColor());
    }

    public static Shape createPlayShape(final double size) {
        final Polygon polygon = new Polygon();
        // With size 5, the vertices are (-5,5), (-5,-5) and (5,0): a triangle pointing right,
        // centred on the origin.
        polygon.getPoints().addAll(new Double[] { -size, size, -size, -size, size, 0.0 });
        return polygon;
    }

}
