/*
 * Adapts a MovePathEditor to the Tool interface and feeds it the current Path. Mouse events go to
 * the editor, and view and selection-content changes ask it to refresh. Drag results come back
 * through setDragChanges, where the Path turns them into an Edit. The path is swapped with set,
 * which MovePathToolInstance calls when enabled. With no path, getPath gives an empty list and
 * isPathClosed gives false.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JMenu;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.patheditor.MovePathEditor;
import no.zenriro.hvrc.vred.tools.patheditor.MovePathEditorUser;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;

public class MovePathTool implements Tool, MovePathEditorUser {
	private final Editor editor;
	public final MovePathEditor pathEditor;
	private Path path;

	public MovePathTool(Editor editor) {
		this.editor = editor;
		TrainingViewer viewer = editor.getTrainingViewer();
		pathEditor = new MovePathEditor(editor, this, viewer);
	}

	/**
	 * startTransform is called before a drag to snapshot the values that createEdit later uses as
	 * the old state.
	 */
	public interface Path {
		void startTransform();

		List<Vec3> getPath();

		boolean isClosed();

		Edit createEdit(List<Vec3> oldPath, List<Vec3> newPath);
	}

	public void set(Path path) {
		this.path = path;
	}

	@Override
	public void setEnabled(boolean newValue) {
		// Widget is refreshed before enabling so it shows the path installed by the caller.
		pathEditor.updateWidget();
		pathEditor.setEnabled(newValue);
	}

	@Override
	public void viewChanged() {
		pathEditor.viewChanged();
	}

	@Override
	public boolean handleEvent(EventObject event) {
		if (event instanceof MouseEvent) {
			return pathEditor.handleMouseEvent((MouseEvent) event);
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
		pathEditor.update();
	}

	@Override
	public JMenu createContextMenu(int x, int y) {
		return null;
	}

	@Override
	public void addBranchGroup(BranchGroup branchGroup) {
		editor.getTrainingViewer().addGeometry(branchGroup);
	}

	@Override
	public void startTransform() {
		// Requires set to have been called with a non-null path.
		path.startTransform();
	}

	@Override
	public List<Vec3> getPath() {
		return path == null ? new ArrayList<>() : path.getPath();
	}

	@Override
	public void setDragChanges(List<Vec3> old, List<Vec3> path, boolean endEdit) {
		Edit edit = this.path.createEdit(old, path);
		if (endEdit) {
			editor.doEdit(edit);
		} else {
			edit.redo();
		}
	}

	@Override
	public boolean isPathClosed() {
		return this.path == null ? false : path.isClosed();
	}
}
