/*
 * Callback pair for a scene node being selected and a scene node being updated.
 */
package no.zenriro.hvrc.create.layouttool.ui.parametric;

import no.zenriro.hvrc.create.util.parametric.AbstractSceneNode;

public interface ParametricObjectSelectedListener {
	void parametricObjectSelected(AbstractSceneNode selectedObject);
	void parametricObjectUpdated(AbstractSceneNode object);
}
