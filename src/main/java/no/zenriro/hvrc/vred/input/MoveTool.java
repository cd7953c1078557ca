/*
 * Transform-tool mode for moving objects; pivot change is forced off in both directions, so a
 * setting left by the pivot mode is cleared.
 */
package no.zenriro.hvrc.vred.input;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;

public class MoveTool extends TransformToolBase {
	public MoveTool(TransformTool transformTool) {
		super(transformTool);
	}

	@Override
	public void setEnabled(boolean newValue) {
		transformTool.move.set(newValue);
		transformTool.changePivot.set(false);
		transformTool.enabled.set(newValue);
	}

	@Override
	public String toString() {
		return VREditorI18N.get("MOVE");
	}
}
