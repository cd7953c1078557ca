/*
 * Transform-tool mode for rotating: sets the rotate flag and the tool's enabled flag together,
 * leaving the move, scale and pivot flags untouched.
 */
package no.zenriro.hvrc.vred.input;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;

public class RotateTool extends TransformToolBase {
	public RotateTool(TransformTool transformTool) {
		super(transformTool);
	}

	@Override
	public void setEnabled(boolean newValue) {
		transformTool.rotate.set(newValue);
		transformTool.enabled.set(newValue);
	}

	@Override
	public String toString() {
		return VREditorI18N.get("ROTATE");
	}
}
