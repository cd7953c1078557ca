/*
 * Connects the editor's Tool interface to a CreateHoleEditor and acts as that editor's User. It
 * computes each wall line's world transform from the target room. At drag start it snapshots the
 * room's line strip, and when a drag finishes it registers an undoable Edit holding before and
 * after strips. Every drag update rebuilds the room's visualisation. setRoom must be called before
 * events arrive, since every callback reads room.
 */
package no.zenriro.hvrc.vreng.room;

import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.input.Tool;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.room.LineStrip.Line;

public class CreateHoleTool implements Tool, CreateHoleEditor.User {
	private final Editor editor;
	private final CreateHoleEditor createHoleEditor;
	Room room;//Target
	private LineStrip startStrip;

	public CreateHoleTool(Editor editor) {
		this.editor = editor;
		TrainingViewer trainingViewer = editor.getTrainingViewer();
		createHoleEditor = new CreateHoleEditor(this, trainingViewer);
	}

	public void setRoom(Room room) {
		this.room = room;
		createHoleEditor.set(this.room);
	}

	@Override
	public void setEnabled(boolean enabled) {
		createHoleEditor.setEnabled(enabled);
	}

	@Override
	public void viewChanged() {
		createHoleEditor.viewChanged();
	}

	@Override
	public boolean handleEvent(EventObject evt) {
		if (evt instanceof MouseEvent)
			return createHoleEditor.handleMouseEvent((MouseEvent) evt);
		return false;
	}

	@Override
	public void update(float tpf, InputState inputState) {
	}

	@Override
	public void selectionChanged(Selection selection) {
	}

	@Override
	public void selectionContentChanged() {
		createHoleEditor.updateWidget();
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return null;
	}

	@Override
	public Mat4 getWorldTransform(Line line) {
		// The line transform is rotated by -90 degrees about X, and the editors rotate the result
		// by +90 degrees again before using it as a pick plane.
		Mat4 lineTransform = Room.getLineTransformLocal(line).rotateEulerDeg(-90, 0, 0);
		return room.getTransform().getWorldTransform().mul_(lineTransform);
	}

	@Override
	public void startDrag() {
		startStrip = room.lineStrip.get().cloneLineStrip();
	}

	@Override
	public void setDragChanges(Line line, List<Hole> oldHoles, List<Hole> newHoles, boolean editFinished) {
		// This relies on startDrag having run earlier in the same drag, because undoStrip is built
		// from startStrip.
		if (editFinished) {
			editor.doEdit(new Edit() {
				LineStrip undoStrip = startStrip.cloneLineStrip();
				LineStrip redoStrip = room.lineStrip.get().cloneLineStrip();

				@Override
				public void undo() throws CannotUndoException {
					super.undo();
					// Undo and redo hand the room a fresh cloneLineStrip result each time rather
					// than the stored snapshot, so repeated undo and redo start from the same
					// saved state.
					room.lineStrip.set(undoStrip.cloneLineStrip());
				}

				@Override
				public void redo() throws CannotRedoException {
					super.redo();
					room.lineStrip.set(redoStrip.cloneLineStrip());
				}
			});
		}
		room.recreateVisualisation();
	}
}
