/*
 * One handler is registered on every pin shape for all event types and dispatches on the type to
 * highlight pins and create links by dragging. A press records pressPinUI and shows a preview line
 * between the pin and the mouse. Drag detection starts a full drag, so other pins get MOUSE_DRAG_*
 * events: entering one previews the candidate link, and releasing over one submits an AddLinkEdit.
 * A press must come before the drag events, because createLink reads pressPinUI.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;

import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.ui.edit.AddLinkEdit;

public class PinMouseHandler implements EventHandler {
	
	private MouseHandler mouseHandler;
	/**
	 * Finds the PinUI for an event's source shape.
	 */
	private final Map<Node,PinUI> shapePinMap = new HashMap<Node, PinUI>();
	private PinUI pressPinUI = null;
	/**
	 * One preview is reused for every drag: it is added to the links group on press and removed on
	 * release.
	 */
	private LinkVisualisation linkVisualisation = new LinkVisualisation(null);
	/**
	 * Mouse position in root-pane coordinates, bound as the free end of the preview.
	 */
	private DoubleProperty mouseSceneX = new SimpleDoubleProperty();
	private DoubleProperty mouseSceneY = new SimpleDoubleProperty();
	
	public PinMouseHandler(MouseHandler mouseHandler) {
		this.mouseHandler = mouseHandler;
	}
	
	public void add(PinUI pinUI) {
		shapePinMap.put(pinUI.getNode(), pinUI);
		// Registering for EventType.ROOT sends every event type to handle.
		pinUI.getNode().addEventHandler(EventType.ROOT, this);
	}
	
	public void remove(PinUI pinUI) {
		pinUI.getNode().removeEventHandler(EventType.ROOT, this);
		shapePinMap.remove(pinUI.getNode());
	}
	
	@Override
	public void handle(Event event) {
		PinUI pinUIOfEvent = shapePinMap.get(event.getSource());
		if (event.getEventType() == MouseEvent.DRAG_DETECTED) {
			// startFullDrag lets the pins under the cursor receive MOUSE_DRAG_ENTERED,
			// MOUSE_DRAG_EXITED and MOUSE_DRAG_RELEASED, not only the pressed source.
			if (event.getSource() instanceof Node) {
				((Node) event.getSource()).startFullDrag();
			}
		}
		else if (event.getEventType() == MouseEvent.MOUSE_ENTERED) {
			pinUIOfEvent.setState(PinUI.State.MOUSE_OVER);
		}
		else if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
			// During a drag the pressed pin keeps its DRAG_START look after the mouse leaves it.
			if (pressPinUI == null) {
				pinUIOfEvent.setState(PinUI.State.NORMAL);
			}
		}
		else if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
			pressPinUI = pinUIOfEvent;
			updateMousePos((MouseEvent) event);
			// Pressing an output gives a line from the pin to the mouse, and pressing an input
			// gives one from the mouse to the pin, so the line always runs from output to input.
			if (pressPinUI instanceof OutputPinUI) {
				linkVisualisation.bind(pressPinUI.sceneX, pressPinUI.sceneY, mouseSceneX, mouseSceneY);
				linkVisualisation.setCreating(pressPinUI.pin);
			}
			else {
				linkVisualisation.bind(mouseSceneX, mouseSceneY, pressPinUI.sceneX, pressPinUI.sceneY);
				linkVisualisation.setCreating(pressPinUI.pin);
			}
			mouseHandler.logicUI.links.getChildren().addAll(linkVisualisation.getNode());
			pinUIOfEvent.setState(PinUI.State.DRAG_START);
		}
		else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
			if (pressPinUI != null) {
				mouseHandler.logicUI.links.getChildren().remove(linkVisualisation.getNode());
				linkVisualisation.unbind();
				pressPinUI = null;
			}
			pinUIOfEvent.setState(PinUI.State.NORMAL);
		}
		else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
			updateMousePos((MouseEvent) event);
		}
		else if (event.getEventType() == MouseDragEvent.MOUSE_DRAG_ENTERED) {
			// Entering the pressed pin itself shows no preview.
			if (pinUIOfEvent != pressPinUI) {
				pinUIOfEvent.setState(PinUI.State.DRAG_OVER);
				final Link link = createLink(pinUIOfEvent);
				if (link != null) {
					linkVisualisation.setLinkUI(new LinkUI(link));
				}
			}
		}
		else if (event.getEventType() == MouseDragEvent.MOUSE_DRAG_EXITED) {
			if (pinUIOfEvent != pressPinUI) {
				pinUIOfEvent.setState(PinUI.State.NORMAL);
				linkVisualisation.setLinkUI(null);
			}
		}
		else if (event.getEventType() == MouseDragEvent.MOUSE_DRAG_RELEASED) {
			// createLink returns null when the pressed and target pins can't form a link.
			Link link = createLink(pinUIOfEvent);
			if (link != null) {
				mouseHandler.logicUI.doEdit(new AddLinkEdit(mouseHandler.logicUI, link));
			}
		}
		// Every event is consumed, so it does not bubble to parent nodes.
		event.consume();
	}
	
	private void updateMousePos(MouseEvent mouseEvent) {
		if (mouseEvent.getSource() instanceof Node) {
			// The event's x and y are local to the source, so they are mapped into root-pane
			// coordinates.
			Point2D scenePos = RootPane.localToRootPane((Node) mouseEvent.getSource()).transform(mouseEvent.getX(), mouseEvent.getY());
			mouseSceneX.set(scenePos.getX());
			mouseSceneY.set(scenePos.getY());
		}
	}
	
	/**
	 * The output end comes from the pressed pin if it is an output, otherwise from the target pin;
	 * the input end is chosen the same way. E.g. a press on input A and a drop on output B give
	 * Link(B.outputPin, A.inputPin). Two outputs leave no input end, so the result is null.
	 */
	private Link createLink(PinUI pin) {
		OutputPinUI from;
		if (pressPinUI instanceof OutputPinUI) {
			from = (OutputPinUI) pressPinUI;
		}
		else if (pin instanceof OutputPinUI) {
			from = (OutputPinUI) pin;
		}
		else {
			from = null;
		}
		
		InputPinUI to;
		if (pressPinUI instanceof InputPinUI) {
			to = (InputPinUI) pressPinUI;
		}
		else if (pin instanceof InputPinUI) {
			to = (InputPinUI) pin;
		}
		else {
			to = null;
		}
		Link link;
		if (from != null && to != null) {
			link = new Link(from.outputPin, to.inputPin);
		}
		else {
			link = null;
		}
		return link;
	}
	
}
