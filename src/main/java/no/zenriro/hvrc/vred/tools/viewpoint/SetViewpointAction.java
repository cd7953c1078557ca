/*
 * Menu action that stores the current view in a numbered slot, bound to the menu shortcut key plus
 * that slot's digit, as the counterpart of the Alt-digit go-to action.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;

public class SetViewpointAction extends AbstractAction {
	private final ViewpointTool tool;
	private final int idx;

	public SetViewpointAction(ViewpointTool tool, int idx) {
		super(VREditorI18N.get("Set_Viewpoint"));
		this.tool = tool;
		this.idx = idx;
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0 + idx,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Out-of-range slots are ignored by the tool.
		tool.saveViewpoint(idx);
	}
}
