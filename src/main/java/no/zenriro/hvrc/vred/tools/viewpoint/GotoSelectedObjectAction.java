/*
 * Examines the most recently selected editor object when the platform's menu shortcut key plus H
 * is pressed, by passing its transform and the training viewer's view to the shared framing code.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.sg.Transform;

public class GotoSelectedObjectAction extends AbstractAction {
	private final ViewpointTool tool;
	private final Editor editor;

	public GotoSelectedObjectAction(ViewpointTool tool, Editor editor) {
		super(VREditorI18N.get("Examine"));
		this.tool = tool;
		this.editor = editor;
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		Object target = editor.getSelection().getLast();
		// A last entry that is not a simulation object, including null, is ignored and nothing
		// moves.
		if (!(target instanceof SimulationBase))
			return;
		Transform transform = ((SimulationBase) target).getTransform();
		GotoObjectAction.gotoObject(tool, transform, editor.getTrainingViewer().getView());
	}
}
