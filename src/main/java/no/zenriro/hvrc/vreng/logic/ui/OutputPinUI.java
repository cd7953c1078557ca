/*
 * Draws an output pin as a shape with a label, both placed relative to an xAxis property, and
 * registers itself as the pin's ui. updateScenePosition caches the pin's position in root-pane
 * coordinates in sceneX and sceneY.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.LogicUtils;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public class OutputPinUI extends PinUI {
	
	private final Shape shape;
	public final OutputPin outputPin;
	private boolean isOver;
	
	public OutputPinUI(OutputPin pin, Group pinList, DoubleProperty xAxis, double posY, String label) {
		super(pin);
		// SIGNAL links use InputPinUI.createPlayShape(6); other types use a circle of radius 6.
		shape = pin.linkType == Link.Type.SIGNAL ? InputPinUI.createPlayShape(6) : new Circle(6);
		outputPin = pin;
		
		shape.setFill(LogicUtils.getPinColor(pin));
		shape.setStroke(Color.BLACK);
		shape.setStrokeWidth(2);
		// The shape sits 15 units left of xAxis and follows changes to it.
		shape.translateXProperty().bind(Bindings.subtract(xAxis, 15));
		shape.setTranslateY(posY);
		Text text = new Text(25, posY + 5, label);
		text.setMouseTransparent(true);
		// The label's right edge sits 25 left of xAxis, using a width measured once here; e.g.
		// width 40 and xAxis 200 give x = 135.
		text.xProperty().bind(Bindings.subtract(xAxis, text.layoutBoundsProperty().get().getWidth() + 25));
		pinList.getChildren().addAll(shape, text);
		updateScenePosition();
		pin.ui = this;
	}
	
	public void updateScenePosition() {
		Point2D scenePos = RootPane.localToRootPane(shape).transform(0,0);
		// Adds back the 15 subtracted from the shape's translation.
		sceneX.set(scenePos.getX() + 15);
		sceneY.set(scenePos.getY());
	}
	
	@Override
	public Node getNode() {
		return shape;
	}
	
	@Override
	public void setState(State state) {
		shape.setStroke(state.getColor());
	}
}
