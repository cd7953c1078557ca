/*
 * Linear undo history of Room snapshots. apply stores a clone of the room and advances idx; undo
 * and redo move idx and hand the stored room to the application.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.util.ArrayList;
import java.util.List;

public class History {
	public final RoomEditorApplication app;
	
	private final List<Room> history = new ArrayList<Room>();
	/**
	 * Index of the current snapshot. Slot 0 holds the initial empty Room, so canUndo stays false
	 * until the first apply.
	 */
	private int idx = 0;
	
	
	public History(RoomEditorApplication app) {
		this.app = app;
		history.add(new Room());
	}
	
	public void apply(Room room) {
		// Drops every entry beyond idx before appending, so redo entries are lost on each
		// apply.
		while (history.size() > idx + 1) {
			history.remove(history.size() - 1);
		}
		history.add(room.cloneRoom());
		idx++;
	}
	
	public void undo() {
		if (canUndo()) {
			idx--;
			Room room = history.get(idx);
			app.setRoom(room);
		}
	}

	public void redo() {
		if (canRedo()) {
			idx++;
			Room room = history.get(idx);
			app.setRoom(room);
		}
	}
	
	public boolean canUndo() {
		if (idx <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean canRedo() {
		if (idx >= history.size() - 1) {
			return false;
		} else {
			return true;
		}
	}
}
