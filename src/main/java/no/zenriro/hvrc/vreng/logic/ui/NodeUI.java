/*
 * Base for node visuals: it holds the LogicNode and exposes a root Group. setPosition sets the
 * translate values, then refreshes each pin's cached position so that anything bound to it
 * follows. destroy is an empty hook.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import javafx.scene.Group;

import no.zenriro.hvrc.vreng.logic.InputPin;
import no.zenriro.hvrc.vreng.logic.LogicNode;
import no.zenriro.hvrc.vreng.logic.OutputPin;

public abstract class NodeUI implements Selectable {
	public final LogicNode logicNode;
	
	public NodeUI(LogicNode logicNode) {
		this.logicNode = logicNode;
	}
	
	abstract public Group getRoot();

	public abstract void flash();
	
	public void destroy() {
	}
	
	public void setPosition(double x, double y) {
		getRoot().setTranslateX(x);
		getRoot().setTranslateY(y);
		updatePinScenePositions();
	}
	
	public void updatePinScenePositions() {
		for (InputPin pin : logicNode.getInputPins()) {
			// Pins without a ui are skipped.
			if (pin.ui != null) {
				pin.ui.updateScenePosition();
			}
		}
		for (OutputPin pin : logicNode.getOutputPins()) {
			if (pin.ui != null) {
				pin.ui.updateScenePosition();
			}
		}
	}
}
