/*
 * Tool adapter that passes mouse events to the selection tool in the tools package and returns its
 * handled result; other events are unhandled and the remaining callbacks do nothing.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;

public class SelectTool implements Tool {
	/**
	 * Fully qualified because this class has the same simple name as the wrapped type.
	 */
	private no.zenriro.hvrc.vred.tools.SelectTool selectTool;

	public SelectTool(no.zenriro.hvrc.vred.tools.SelectTool selectTool) {
		this.selectTool = selectTool;
	}

	@Override
	public void setEnabled(boolean newValue) {
	}

	@Override
	public void viewChanged() {
	}

	@Override
	public boolean handleEvent(EventObject event) {
		if (event instanceof MouseEvent) {
			return selectTool.handleMouseEvent((MouseEvent) event);
		}
		return false;
	}

	@Override
	public void update(float deltaSec, InputState inputState) {
	}

	@Override
	public void selectionChanged(Selection sel) {
	}

	@Override
	public void selectionContentChanged() {
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return null;
	}

	@Override
	public String toString() {
		return VREditorI18N.get("SELECT");
	}
}
