/*
 * Builds undoable edits that set a component's local transform from before and after world
 * transforms. createSetTransformEdit turns each world transform into one relative to the parent's
 * world transform, and createResizeEdits wraps that single edit in a group labelled "Resize".
 */
package no.zenriro.hvrc.vreng.room;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class HoleToolBoxFactory {

	private static Edits createResizeEdits(Mat4 preTransform, Mat4 postTransform, SimulationComponent comp) {
		Edits edits = new Edits(VREditorI18N.get("Resize"));
		edits.addEdit(createSetTransformEdit(comp, preTransform, postTransform));
		return edits;
	}

	private static Edit createSetTransformEdit(SimulationComponent comp, Mat4 oldWorldTransform, Mat4 newWorldTransform) {
		// The parent transform is read once, so the old and new local values are both relative to
		// the same parent.
		Mat4 parentWorldTransform = comp.getTransform().getParentWorldTransform();
		Mat4 oldTransform = Mat4.calculateDifference(oldWorldTransform, parentWorldTransform);
		Mat4 newTransform = Mat4.calculateDifference(newWorldTransform, parentWorldTransform);
		return new SetPropertyEdit(comp.getTransform().localTransform, oldTransform, newTransform);
	}

}
