/*
 * Transform-tool mode for moving the pivot: enabling or disabling sets move, pivot change and the
 * tool's enabled flag together.
 */
package no.zenriro.hvrc.vred.input;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;

public class MovePivotTool extends TransformToolBase {
	public MovePivotTool(TransformTool transformTool) {
		super(transformTool);
	}

	@Override
	public void setEnabled(boolean newValue) {
		transformTool.move.set(newValue);
		transformTool.changePivot.set(newValue);
		transformTool.enabled.set(newValue);
	}

	@Override
	public String toString() {
		return VREditorI18N.get("MOVE_PIVOT");
	}
}
