/*
 * Context menu for one simulation object, offering delete, then a snapshot action and a script
 * component action, shown where the mouse event happened.
 */
package no.zenriro.hvrc.vred.ui.popup;

import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.actions.AddComponentAction;
import no.zenriro.hvrc.vred.ui.actions.AddSnapshotAction;
import no.zenriro.hvrc.vred.ui.actions.DeleteAction;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.script.StringScript;

public class SimulationObjectPopup extends JPopupMenu {

	public SimulationObjectPopup() {
		
	}
	
	/**
	 * Items are appended on each call, so showing the same instance twice repeats them.
	 */
	public void show(MouseEvent e, Editor editor, SimulationObject object) {
		add(new JMenuItem(new DeleteAction(editor, object)));
		add(new JSeparator());
		add(new JMenuItem(new AddSnapshotAction(editor, object)));
		Action action = new AddComponentAction(editor, object, StringScript.class);
		add(new JMenuItem(action));
		add(new JSeparator());
		show(e.getComponent(), e.getX(), e.getY());
	}
	
}
