/*
 * Binds one Room to a shared CreateHoleTool. Enabling the instance first points the tool at that
 * room and then enables it. All other Tool calls are passed straight through, and toString
 * supplies the name "Create Hole".
 */
package no.zenriro.hvrc.vreng.room;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.input.Tool;
import no.zenriro.hvrc.vred.selection.Selection;

public class CreateHoleToolInstance implements Tool {
	private final CreateHoleTool createHoleTool;
	private final Room hole;

	public CreateHoleToolInstance(CreateHoleTool createHoleTool, Room hole) {
		this.createHoleTool = createHoleTool;
		this.hole = hole;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The room is set only when enabling, so it is already in place before the tool starts
		// handling events.
		if (enabled) {
			createHoleTool.setRoom(hole);
		}
		createHoleTool.setEnabled(enabled);
	}

	@Override
	public void viewChanged() {
		createHoleTool.viewChanged();
	}

	@Override
	public boolean handleEvent(EventObject evt) {
		return createHoleTool.handleEvent(evt);
	}

	@Override
	public void update(float tpf, InputState inputState) {
		createHoleTool.update(tpf, inputState);
	}

	@Override
	public void selectionChanged(Selection selection) {
		createHoleTool.selectionChanged(selection);
	}

	@Override
	public void selectionContentChanged() {
		createHoleTool.selectionContentChanged();
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return createHoleTool.createContextMenu(x, y);
	}

	@Override
	public String toString() {
		return "Create Hole";
	}
}
