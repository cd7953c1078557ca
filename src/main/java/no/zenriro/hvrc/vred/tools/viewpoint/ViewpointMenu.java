/*
 * Builds two submenus with one entry per slot of the viewpoint tool, one to save and one to go to.
 * The go-to entries are refreshed each time that menu opens, so only slots holding a saved
 * viewpoint are enabled.
 */
package no.zenriro.hvrc.vred.tools.viewpoint;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import no.zenriro.hvrc.vred.VREditorI18N;

public class ViewpointMenu implements MenuListener {
	private final ViewpointTool tool;
	private final JMenu setMenu = new JMenu(VREditorI18N.get("Set_Viewpoint"));
	private final JMenu gotoMenu = new JMenu(VREditorI18N.get("Goto_Viewpoint"));

	public ViewpointMenu(ViewpointTool tool) {
		this.tool = tool;
		// The slot count is read once here, so both menus have a fixed size.
		List<Viewpoint> viewpoints = tool.getViewpoints();
		for (int i = 0; i < viewpoints.size(); i++) {
			setMenu.add(new SetViewpointAction(tool, i));
		}
		for (int i = 0; i < viewpoints.size(); i++) {
			gotoMenu.add(new GotoViewpointAction(tool, i));
		}
		gotoMenu.addMenuListener(this);
	}

	public JMenu getSetViewpointMenu() {
		return setMenu;
	}

	public JMenu getGotoViewpointMenu() {
		return gotoMenu;
	}
	@Override
	public void menuSelected(MenuEvent e) {
		// Enabled state is recomputed on open because slots get filled after the menu is built.
		updateEnabled();
	}
	@Override
	public void menuDeselected(MenuEvent e) {
	}
	@Override
	public void menuCanceled(MenuEvent e) {
	}

	private void updateEnabled() {
		for (int i = 0; i < tool.getViewpoints().size(); i++) {
			if (gotoMenu.getMenuComponentCount() >= i) {
				gotoMenu.getMenuComponent(i).setEnabled(tool.canTransitionTo(i));
			}
		}
	}
}
