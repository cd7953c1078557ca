/*
 * Attaches mouse and context-menu handlers to node and link visuals, so that a press selects, a
 * drag moves all selected nodes together, and a release records the move as one batch of edits. A
 * press on a node stores a PressInfo snapshot and the Ctrl state, and the drag and release
 * handlers of that node read both. Pin events go to one shared PinMouseHandler, which gets every
 * pin of each node passed to addNode. The context menus act on LogicUI's whole selection, not only
 * on the clicked item.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.OutputPin;
import no.zenriro.hvrc.vreng.logic.ui.edit.MoveNodeEdit;

/**
 * Mouse interaction features:
 * <li>
 * <ul>click to select nodes,
 * <ul>drag nodes,
 * <ul>create link.
 *
 */
public class MouseHandler {
	
	/**
	 * Maps each registered node's root Group to its NodeUI; addNode puts entries and removeNode
	 * takes them out.
	 */
	private final Map<Group,NodeUI> groupLogicNodeUIMap = new HashMap<Group, NodeUI>();
	/**
	 * Null until the first node press; the drag and release handlers do nothing while it is null.
	 */
	private PressInfo pressInfo = null;
	/**
	 * Ctrl state of the latest press on a node or link; the release handler reads it to decide
	 * whether a still click should collapse the selection.
	 */
	private boolean wasCtrlDown = false;
	// for visiting contents
	public LogicUI logicUI;
	
	/**
	 * One pin handler serves the pins of every node in this diagram.
	 */
	private final PinMouseHandler pinMouseHandler = new PinMouseHandler(this);
	
	public MouseHandler(LogicUI logicUI) {
		this.logicUI = logicUI;
	}
	
	public void addNode(NodeUI nodeUI) {
		groupLogicNodeUIMap.put(nodeUI.getRoot(), nodeUI);
		// handleSelect runs before PressInfo is built, so a node selected by this press has its
		// start position captured; e.g. a press without Ctrl on an unselected node replaces the
		// selection with it, and only that node is recorded.
		nodeUI.getRoot().setOnMousePressed(mouseEvent -> {
			wasCtrlDown = mouseEvent.isControlDown();
			logicUI.handleSelect(nodeUI, mouseEvent);
			pressInfo = new PressInfo(nodeUI, mouseEvent);
			mouseEvent.consume();
		});
		
		// A new menu is built on each request; its items act on the current selection.
		nodeUI.getRoot().setOnContextMenuRequested(contextMenuEvent -> {
			MenuItem cut = new MenuItem("Cut");
			// Cut runs the copy action and then deletes the selection, and does nothing while copy
			// is null.
			cut.setOnAction(actionEvent -> {
				if (logicUI.copy != null) {
					logicUI.copy.run();
					logicUI.deleteSelection();
				}
			});
			MenuItem copy = new MenuItem("Copy");
			copy.setOnAction(actionEvent -> {
				if (logicUI.copy != null) logicUI.copy.run();
			});
			MenuItem delete = new MenuItem("Delete");
			delete.setOnAction(actionEvent -> logicUI.deleteSelection());
			ContextMenu contextMenu = new ContextMenu();
			contextMenu.getItems().addAll(cut);
			contextMenu.getItems().addAll(copy);
			contextMenu.getItems().addAll(delete);
			contextMenu.show(nodeUI.getRoot(), contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
			contextMenuEvent.consume();
		});
		
		// The mouse offset since the press is added to each selected node's press position, so the
		// nodes keep their layout. E.g. a press at (100,50) and a drag to (130,40) give a delta of
		// (30,-10), and a node that started at (200,200) moves to (230,190).
		nodeUI.getRoot().setOnMouseDragged(dragEvent -> {
			if (pressInfo != null) {
				double deltaX = dragEvent.getSceneX() - pressInfo.mousePressScenePos.getX();
				double deltaY = dragEvent.getSceneY() - pressInfo.mousePressScenePos.getY();
				for (NodePressPos nodePressPos : pressInfo.selectionPressPos) {
					nodePressPos.nodeUI.setPosition(nodePressPos.pressPos.getX() + deltaX, nodePressPos.pressPos.getY() + deltaY);
				}
				dragEvent.consume();
			}
		});
		
		nodeUI.getRoot().setOnMouseReleased(mouseEvent -> {
			if (pressInfo != null) {
				// A still primary click without Ctrl on one of several selected nodes collapses
				// the selection to that node. The press left the selection alone because the node
				// was already in it, so a multi-node drag still works. handleSelect ignores Ctrl
				// for MOUSE_RELEASED.
				if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.isStillSincePress() && logicUI.selection.size() > 1
						&& logicUI.selection.contains(pressInfo.nodeUI) && ! wasCtrlDown) {
					logicUI.handleSelect(pressInfo.nodeUI, mouseEvent);
				}
				else {
					// After a drag, one Edits batch holds a MoveNodeEdit per moved node. A zero
					// delta adds no edit.
					double deltaX = mouseEvent.getSceneX() - pressInfo.mousePressScenePos.getX();
					double deltaY = mouseEvent.getSceneY() - pressInfo.mousePressScenePos.getY();
					if (deltaX != 0 || deltaY != 0) {
						Edits editList = new Edits();
						for (NodePressPos nodePressPos : pressInfo.selectionPressPos) {
							// The end position comes from the translate values that the drag
							// handler has already set.
							Point2D.Double newPos = new Point2D.Double(nodePressPos.nodeUI.getRoot().getTranslateX(), nodePressPos.nodeUI.getRoot().getTranslateY());
							editList.addEdit(new MoveNodeEdit(nodePressPos.nodeUI, nodePressPos.pressPos, newPos));
						}
						logicUI.doEdit(editList);
					}
				}
				mouseEvent.consume();
			}
		});
		
		// Each pin's ui shape is registered so that it can start and receive link drags.
		for (InputPin pin : nodeUI.logicNode.getInputPins()) {
			pinMouseHandler.add(pin.ui);
		}
		for (OutputPin pin : nodeUI.logicNode.getOutputPins()) {
			pinMouseHandler.add(pin.ui);
		}
		
	}
	
	/**
	 * Clears the node's click, drag-released, drag-entered and pressed handlers, drops its map
	 * entry and unregisters its pins.
	 */
	public void removeNode(NodeUI nodeUI) {
		nodeUI.getRoot().setOnMouseClicked(null);
		nodeUI.getRoot().setOnMouseDragReleased(null);
		nodeUI.getRoot().setOnMouseDragEntered(null);
		nodeUI.getRoot().setOnMousePressed(null);
		groupLogicNodeUIMap.remove(nodeUI.getRoot());
		for (InputPin pin : nodeUI.logicNode.getInputPins()) {
			pinMouseHandler.remove(pin.ui);
		}
		for (OutputPin pin : nodeUI.logicNode.getOutputPins()) {
			pinMouseHandler.remove(pin.ui);
		}
	}
	
	public void addLink(LinkUI linkUI) {
		// The link's Delete item deletes the whole selection.
		linkUI.getNode().setOnContextMenuRequested(contextMenuEvent -> {
			MenuItem delete = new MenuItem("Delete");
			delete.setOnAction(actionEvent -> logicUI.deleteSelection());
			ContextMenu contextMenu = new ContextMenu();
			contextMenu.getItems().addAll(delete);
			contextMenu.show(linkUI.getNode(), contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
			contextMenuEvent.consume();
		});
		// A press selects the link in the same way as a node, but records no PressInfo, so links
		// are never moved.
		linkUI.getNode().setOnMousePressed(mouseEvent -> {
			wasCtrlDown = mouseEvent.isControlDown();
			logicUI.handleSelect(linkUI, mouseEvent);
			mouseEvent.consume();
		});
		// Drag and release events are consumed here so that they stop at the link.
		linkUI.getNode().setOnMouseDragged(dragEvent -> dragEvent.consume());
		linkUI.getNode().setOnMouseReleased(dragEvent -> dragEvent.consume());
	}
	
	public void removeLink(LinkUI linkUI) {
		linkUI.getNode().setOnMousePressed(null);
	}
	
	/**
	 * State captured when a node is pressed: the pressed node, the start positions
	 * of all selected nodes and the mouse scene position.
	 */
	private class PressInfo {
		final NodeUI nodeUI;
		final List<NodePressPos> selectionPressPos = new ArrayList<NodePressPos>();
		final Point2D.Double mousePressScenePos;
		
		public PressInfo(NodeUI nodeUI, MouseEvent mouseEvent) {
			this.nodeUI = nodeUI;
			// Only NodeUI entries of the selection get a start position; selected links are
			// skipped.
			for (Object selected : logicUI.selection) {
				if (selected instanceof NodeUI selectedNodeUI) {
					selectionPressPos.add(new NodePressPos(selectedNodeUI));
				}
			}
			// The mouse position is kept in scene coordinates, the same space the drag and release
			// handlers use for their deltas.
			mousePressScenePos = new Point2D.Double(mouseEvent.getSceneX(), mouseEvent.getSceneY());
		}
	}
	
	/**
	 * Position of a node at the time the mouse was pressed.
	 */
	private static class NodePressPos {
		private final NodeUI nodeUI;
		private final Point2D.Double pressPos;
		
		public NodePressPos(NodeUI nodeUI) {
			this.nodeUI = nodeUI;
			// The translate values are the node's position as setPosition sets it.
			pressPos = new Point2D.Double(nodeUI.getRoot().getTranslateX(), nodeUI.getRoot().getTranslateY());
		}
	}
	
}
