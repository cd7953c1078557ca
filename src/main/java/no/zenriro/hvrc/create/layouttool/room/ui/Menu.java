/*
 * Builds the editor's menu bar. The Edit menu holds undo, redo, hide toggling, select-none and
 * delete actions, each acting on the application. The View menu holds a checkbox bound to the
 * app.grid boolean property, which paintComponent reads to decide whether to draw the grid.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import no.zenriro.hvrc.property.ui.BooleanAction;

public class Menu {
	public final JMenuBar menu = new JMenuBar();
	/**
	 * Kept as a field so that EditorPanel.selectNone can trigger the same action as the menu item.
	 */
	public final Action selectNoneAction;
	
	public Menu(final RoomEditorApplication app) {
		JMenu fileMenu = new JMenu("Edit");
		
		// Undo/Redo
		fileMenu.add(new AbstractAction("Undo") {
			@Override public void actionPerformed(ActionEvent e) {
				app.undo();
			}
		});
		fileMenu.add(new AbstractAction("Redo") {
			@Override public void actionPerformed(ActionEvent e) {
				app.redo();
			}
		});
		fileMenu.add(new ToggleHideAction(app));
		selectNoneAction = new SelectNoneAction(app);
		fileMenu.add(selectNoneAction);
		fileMenu.add(new DeleteAction(app));
		menu.add(fileMenu);
		
		JMenu viewMenu = new JMenu("View");
		BooleanAction boolPropAction = new BooleanAction();
		boolPropAction.bindTo(app.grid);
		viewMenu.add(new JCheckBoxMenuItem(boolPropAction));		menu.add(viewMenu);
	}	
}
