/*
 * A tree node whose user object is a Transform and whose label is its owning simulation object's
 * text, or the transform's own text when it has none.
 */
package no.zenriro.hvrc.vreng.sg;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.WorldTreeNode;

public class TransformTreeNode extends WorldTreeNode {

	public TransformTreeNode(Transform transform, boolean allowsChildren) {
		super(transform, allowsChildren);
	}

	public Transform getTransform() {
		return (Transform) getUserObject();
	}

	@Override
	public String toString() {
		Transform transform = (Transform) getUserObject();
		SimulationObject component = transform.getSimulationObject();
		if (component == null) {
			return transform.toString();
		} else {
			return component.toString();
		}
	}
}
