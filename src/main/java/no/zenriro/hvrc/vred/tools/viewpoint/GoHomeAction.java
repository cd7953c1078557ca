/*
 * Binds the Home key, with no modifiers, to an animated move of the tool's view to a fixed home
 * viewpoint given at construction.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.vred.VREditorI18N;

public class GoHomeAction extends AbstractAction {
	private final ViewpointTool tool;
	private final Viewpoint home;

	public GoHomeAction(ViewpointTool tool, Viewpoint home) {
		super(VREditorI18N.get("Go_Home"));
		this.tool = tool;
		this.home = home;
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only starts the transition; the tool's update calls carry out the animation frame by
		// frame.
		tool.transitionToViewpoint(home);
	}
}
