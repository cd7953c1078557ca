/*
 * Builds the on-screen form of a LogicNode as a Group. The group is laid over a rectangle and
 * holds a title taken from the node's class name, one text line per text property, a column of
 * input pins and a column of output pins. An input pin that has a property gets an editor chosen
 * by the property's type, and the editor is disabled while the pin has links. After all children
 * are placed, the rectangle is stretched to cover them. The node's x and y are then bound to the
 * group's translation, so dragging the group moves the node. destroy undoes the binding and clears
 * the node's ui reference.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import java.util.Iterator;

import javafx.animation.FillTransition;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

@SuppressWarnings("unchecked")
public class GenericNodeUI extends NodeUI {

    private final Rectangle rectangle;

    private final Group root;

    private final FillTransition transition;

    public GenericNodeUI(final LogicNode logicNode) {
        super(logicNode);
        rectangle = LogicUtils.createRectangle();
        // The transition animates the rectangle's fill and is restarted by each flash.
        transition = new FillTransition(Duration.seconds(0.25), rectangle);
        final Text title = LogicUtils.createText(rectangle, logicNode.getClass().getSimpleName(), 20, new Font(16));
        // Content starts at y 35, below the title at 20. Each text line adds 20, so with two text
        // properties both pin columns begin at 75.
        double y = 35;
        root = new Group(rectangle, title);

        for (final Property property : logicNode.textProperties) {
            // The placeholder text is replaced by the binding's first push of the property value.
            final Text text = LogicUtils.createText(rectangle, "false", y, new Font(12));
            new BiDirStringBinding(property, text.textProperty());
            root.getChildren().addAll(text);
            y += 20;
        }

        double yIn = y;
        final Iterator<InputPin> ii = logicNode.getInputPins().iterator();
        while (ii.hasNext()) {
            final InputPin pin = ii.next();
            pin.ui = new InputPinUI(pin, root, yIn, pin.name);

            final Property property = logicNode.getInputPinPropertyMap().get(pin);
            if (property != null) {
                // The type checks run in order Boolean, Number, Enum, String, and the first match
                // decides the editor.
                if (Boolean.class.isAssignableFrom(property.getType())) {
                    final ComboBox<Boolean> comboBox = new ComboBox<Boolean>();
                    comboBox.getItems().setAll(false, true);
                    comboBox.valueProperty().set((Boolean) property.get());
                    // The editor sits 30 units plus the label width from the left, and 13 above
                    // the pin's row.
                    comboBox.setLayoutX(30 + pin.ui.triggerText.getBoundsInLocal().getWidth());
                    comboBox.setLayoutY(yIn - 13);
                    // The editor is disabled while the pin has incoming links.
                    comboBox.disableProperty().bind(pin.hasLinks);
                    new BiDirObjectBinding(property, comboBox.valueProperty());
                    root.getChildren().addAll(comboBox);
                    // A pin with an editor takes 15 units on top of the usual 20. For example, a
                    // pin at 75 with an editor puts the next pin at 110.
                    yIn += 15;
                } else if (Number.class.isAssignableFrom(property.getType())) {
                    final TextField textField = new TextField();
                    textField.setLayoutX(30 + pin.ui.triggerText.getBoundsInLocal().getWidth());
                    textField.setLayoutY(yIn - 13);
                    textField.setPrefWidth(60.0);
                    textField.disableProperty().bind(pin.hasLinks);
                    new BiDirNumberBinding(property, textField.textProperty());
                    root.getChildren().addAll(textField);
                    yIn += 15;
                } else if (Enum.class.isAssignableFrom(property.getType())) {
                    final ComboBox comboBox = new ComboBox();
                    comboBox.getItems().setAll(property.getType().getEnumConstants());
                    comboBox.valueProperty().set(property.get());
                    comboBox.setLayoutX(30 + pin.ui.triggerText.getBoundsInLocal().getWidth());
                    comboBox.setLayoutY(yIn - 13);
                    comboBox.disableProperty().bind(pin.hasLinks);
                    new BiDirObjectBinding(property, comboBox.valueProperty());
                    root.getChildren().addAll(comboBox);
                    yIn += 15;
                } else if (String.class.isAssignableFrom(property.getType())) {
                    final TextField textField = new TextField();
                    textField.setLayoutX(30 + pin.ui.triggerText.getBoundsInLocal().getWidth());
                    textField.setLayoutY(yIn - 13);
                    textField.setPrefWidth(60.0);
                    textField.disableProperty().bind(pin.hasLinks);
                    new BiDirStringBinding(property, textField.textProperty());
                    root.getChildren().addAll(textField);
                    yIn += 15;
                } else {
                    // Other property types get no editor, only a log line, and the pin still takes
                    // its usual 20 units.
                    System.err.println("Unsupported property ui " + property.getType() + " " + property.get());
                }
            }
            yIn += 20;
        }

        double yOut = y;
        final Iterator<OutputPin> io = logicNode.getOutputPins().iterator();
        while (io.hasNext()) {
            final OutputPin pin = io.next();
            // Output pins receive the rectangle's width property rather than a fixed x. They start
            // at the same y as the input pins and step by 20.
            pin.ui = new OutputPinUI(pin, root, rectangle.widthProperty(), yOut, pin.name);
            yOut += 20;
        }

        // make rectangle bounds include text and pins bounds
        final Bounds b = root.getBoundsInLocal();
        // This runs after every child is added, so the group bounds cover the title, text lines,
        // pins and editors. The extra 5 leaves a bottom margin.
        rectangle.setWidth(b.getWidth());
        rectangle.setHeight(b.getHeight() + 5);

        // take the initial position from the node, then keep the node coordinates bound to the root
        root.setTranslateX(logicNode.x.get());
        root.setTranslateY(logicNode.y.get());
        logicNode.x.bind(root.translateXProperty());
        logicNode.y.bind(root.translateYProperty());
        logicNode.ui = this;
    }

    @Override
    public Group getRoot() {
        return root;
    }

    @Override
    public void setSelected(final boolean selected) {
        rectangle.setStroke(selected ? javafx.scene.paint.Color.BLUE : javafx.scene.paint.Color.DARKGRAY);
    }

    @Override
    public boolean intersects(final Shape shape) {
        // Both shapes are compared as scene-space bounding boxes, so a shape that touches the
        // node's box counts as intersecting even without overlapping the rectangle itself.
        final Bounds intersectBounds = rectangle.localToScene(rectangle.getBoundsInLocal());
        final Bounds shapeBounds = shape.localToScene(shape.getBoundsInLocal());
        return intersectBounds.intersects(shapeBounds);
    }

    @Override
    public void flash() {
        // The fill fades from white to light grey over a quarter second, restarting from the
        // beginning if the animation is already running.
        transition.setFromValue(Color.WHITE);
        transition.setToValue(Color.LIGHTGRAY);
        transition.playFromStart();
    }

    @Override
    public void destroy() {
        // Unbinding leaves x and y at their last bound values and makes them settable again.
        logicNode.ui = null;
        logicNode.x.unbind();
        logicNode.y.unbind();
    }

}
