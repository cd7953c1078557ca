/*
 * Connects a CreatePathEditor widget to the wall path being created. set stores the path and tells
 * the widget to re-read it. Snapping, picking, corner creation and transform start are passed to
 * that path without a null check, so set must come first. While the user drags, each edit is
 * applied directly, and only the final one goes through editor.doEdit.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.patheditor.CreatePathEditor;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditorUser;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;

public class CreatePathTool implements Tool, DragPathEditorUser {
    private final Editor editor;
    private final CreatePathEditor pathEditor;

    private DragPathTool.Path path;

    public CreatePathTool(Editor editor) {
        this.editor = editor;
        TrainingViewer viewer = editor.getTrainingViewer();
        pathEditor = new CreatePathEditor(CreatePathTool.this, viewer);
    }

    public void set(DragPathTool.Path path) {
        this.path = path;
        // Notifying the widget makes it pick up the new path's corners.
        pathEditor.pathChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The widget is refreshed before it is enabled, so it shows the current path.
        pathEditor.updateWidget();
        pathEditor.setEnabled(enabled);
    }

    @Override
    public void viewChanged() {
        pathEditor.viewChanged();
    }

    @Override
    public boolean handleEvent(EventObject ev) {
        if (ev instanceof MouseEvent) {
            return pathEditor.handleMouseEvent((MouseEvent) ev);
        }

        return false;
    }

    @Override
    public void update(float dt, InputState s) {
    }

    @Override
    public void selectionChanged(Selection selection) {
    }

    @Override
    public void selectionContentChanged() {
        pathEditor.updateWidget();
    }

    @Override
    public JMenu createContextMenu(int x, int y) {
        return null;
    }

    @Override
    public void addBranchGroup(BranchGroup bg) {
        editor.getTrainingViewer().addGeometry(bg);
    }

    @Override
    public void startTransform() {
        path.startTransform();
    }

    @Override
    public DragPathEditor.Path getPath() {
        // With no path set, an empty Path is returned, so the widget can still draw.
        return path == null ? new DragPathEditor.Path() : path.getPath();
    }

    /**
     * The parameter shadows the field; this.path is the path being edited.
     */
    @Override
    public void setDragChanges(DragPathEditor.Path path, boolean doneDragging) {
        Edit edit = this.path.createEdit(path);
        if (doneDragging) {
            editor.doEdit(edit);
        } else {
            // Redo applies the intermediate shape directly as a live preview without recording it.
            // Only the edit built when the drag ends reaches the editor.
            edit.redo();
        }
    }

    @Override
    public Pick pickExceptSelected(int x, int y) {
        return path.pickExceptSelected(editor, x, y);
    }

    @Override
    public Vec3 snap(Vec3 pos) {
        return path.snap(pos);
    }

    @Override
    public DragPathEditor.Corner createCorner(Vec3 pos) {
        return path.createCorner(pos);
    }
}
