/*
 * One selectable variant of the shared MovePathTool, bound to a single Path. Enabling installs its
 * path, insert mode and saved knot selection into the shared editor. Disabling remembers the
 * selected knot so switching back restores it. All other calls are forwarded unchanged.
 */
package no.zenriro.hvrc.vred.input;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;

public class MovePathToolInstance implements Tool {
	private final MovePathTool.Path path;
	private final MovePathTool pathTool;
	private final boolean insertEnabled;
	private final String description;

	/**
	 * Stays -1 until the first disable, and is passed as-is to setSelectKnot on the first enable.
	 */
	private int savedSelectedKnot = -1;

	public MovePathToolInstance(MovePathTool.Path path, MovePathTool pathTool, boolean insertEnabled, String description) {
		this.path = path;
		this.pathTool = pathTool;
		this.insertEnabled = insertEnabled;
		this.description = description;
	}

	@Override
	public void setEnabled(boolean newValue) {
		// State is installed before pathTool.setEnabled so the editor refresh sees the new path.
		// On disable, the knot is read before the editor is turned off.
		if (newValue) {
			pathTool.set(path);
			pathTool.pathEditor.insertEnabled = insertEnabled;
			pathTool.pathEditor.setSelectKnot(savedSelectedKnot);
			System.out.println("restore MovePathTool state " + savedSelectedKnot);
		} else {
			savedSelectedKnot = pathTool.pathEditor.getSelectedKnot();
			System.out.println("save MovePathTool state " + savedSelectedKnot);
		}
		pathTool.setEnabled(newValue);
	}

	@Override
	public void viewChanged() {
		pathTool.viewChanged();
	}

	@Override
	public boolean handleEvent(EventObject event) {
		return pathTool.handleEvent(event);
	}

	@Override
	public void update(float deltaSec, InputState inputState) {
		pathTool.update(deltaSec, inputState);
	}

	@Override
	public void selectionChanged(Selection sel) {
		pathTool.selectionChanged(sel);
	}

	@Override
	public void selectionContentChanged() {
		pathTool.selectionContentChanged();
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return null;
	}

	@Override
	public String toString() {
		return description;
	}
}
