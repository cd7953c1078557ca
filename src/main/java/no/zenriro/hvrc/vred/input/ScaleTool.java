/*
 * Transform-tool mode for scaling: sets the scale flag and the tool's enabled flag together,
 * leaving the move, rotate and pivot flags untouched.
 */
package no.zenriro.hvrc.vred.input;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;

public class ScaleTool extends TransformToolBase {
	public ScaleTool(TransformTool transformTool) {
		super(transformTool);
	}

	@Override
	public void setEnabled(boolean newValue) {
		transformTool.scale.set(newValue);
		transformTool.enabled.set(newValue);
	}

	@Override
	public String toString() {
		return VREditorI18N.get("SCALE");
	}
}
