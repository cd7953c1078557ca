/*
 * Menu action that animates the view to the saved viewpoint in one numbered slot.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;

public class GotoViewpointAction extends AbstractAction {
	private final ViewpointTool tool;
	private final int idx;

	public GotoViewpointAction(ViewpointTool tool, int idx) {
		super(VREditorI18N.get("Goto_Viewpoint"));
		this.tool = tool;
		this.idx = idx;
		// Alt plus the digit matching the slot; VK_0 to VK_9 are consecutive key codes, so slots 0
		// to 9 map to digit keys 0 to 9.
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0 + idx, InputEvent.ALT_MASK));
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		tool.transitionToViewpoint(idx);
	}
}
