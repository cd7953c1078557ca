/*
 * Binds the shared HoleTool to one room. On enable it points the tool at this room and restores
 * the hole that was selected at the last disable; on disable it saves the tool's selection. Every
 * other Tool call is passed straight to the shared tool.
 */
package no.zenriro.hvrc.vreng.room;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.input.Tool;
import no.zenriro.hvrc.vred.selection.Selection;

/** The instance of HoleTool registered for a particular Room instance */
public class HoleToolInstance implements Tool {

	private final HoleTool holeTool;
	private final Room room;
	/**
	 * Null until the first disable.
	 */
	private Hole savedSelectedHole = null;

	public HoleToolInstance(HoleTool holeTool, Room room) {
		this.holeTool = holeTool;
		this.room = room;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			// setRoom selects the first hole, so the saved hole is applied after it. If undo has
			// replaced that hole, it is found again by id, or the first hole is used.
			this.holeTool.setRoom(room);
			if (this.savedSelectedHole != null) {
				this.holeTool.setSelectedHole(this.savedSelectedHole);
			}
		}
		else {
			this.savedSelectedHole = this.holeTool.selectedHole;
		}
		// Called last, so the box widget reflects the room and selection just set.
		this.holeTool.setEnabled(enabled);
	}

	@Override
	public void viewChanged() {
		this.holeTool.viewChanged();
	}

	@Override
	public boolean handleEvent(EventObject event) {
		return this.holeTool.handleEvent(event);
	}

	@Override
	public void update(float tpf, InputState inputState) {
		this.holeTool.update(tpf, inputState);
	}

	@Override
	public void selectionChanged(Selection newSelection) {
		this.holeTool.selectionChanged(newSelection);
	}

	@Override
	public void selectionContentChanged() {
		this.holeTool.selectionContentChanged();
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return this.holeTool.createContextMenu(x, y);
	}

	public String toString() {
		return VREditorI18N.get("Resize Hole");
	}
}
