/*
 * Connects a BoxEditor widget to one editable Box and to the editor. The box and the widget mode
 * are set through setBox, which must come before the tool is enabled. Until then every query
 * answers with an identity transform and zero extents. While a drag is in progress, each step
 * resizes the box directly through Box.set. When the drag ends, the box builds an Edit, which goes
 * through editor.doEdit.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditor;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditorUser;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

public class BoxTool implements Tool, BoxEditorUser {
    private final Editor editor;
    private final BoxEditor boxEditor;

    /**
     * Stays null until setBox is called. Every method that depends on the box checks it first.
     */
    private Box boxComponent;

    public BoxTool(Editor editor) {
        this.editor = editor;
        TrainingViewer viewer = editor.getTrainingViewer();
        boxEditor = new BoxEditor(BoxTool.this, viewer);
    }

    public void setBox(Box component, BoxEditor.Mode boxEditorMode) {
        this.boxComponent = component;
        boxEditor.setMode(boxEditorMode);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The widget is refreshed before it is enabled, so it shows the current box's extents when
        // it appears.
        boxEditor.updateWidget();
        boxEditor.setEnabled(enabled);
    }

    @Override
    public void viewChanged() {
        boxEditor.viewChanged();
    }

    @Override
    public boolean handleEvent(EventObject ev) {
        if (ev instanceof MouseEvent) {
            return boxEditor.handleMouseEvent((MouseEvent) ev);
        }

        return false;
    }

    @Override
    public void update(float dt, InputState s) {
    }

    @Override
    public void selectionChanged(Selection selection) {
    }

    /**
     * Content changes, such as an undo that resizes the box, only refresh the widget.
     */
    @Override
    public void selectionContentChanged() {
        boxEditor.updateWidget();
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
    public Mat4 getTransform() {
        if (boxComponent != null) {
            return new Mat4(boxComponent.getTransform());
        }

        return new Mat4();
    }

    @Override
    public Vec3 getLower() {
        if (boxComponent != null) {
            // Boxes are anchored at the centre of their base. With size (2,3,4), the lower corner
            // is (-1,0,-2) and the upper corner is (1,3,2).
            return new Vec3(boxComponent.getSize()).scale(-0.5f, 0f, -0.5f);
        }
        return new Vec3();
    }

    @Override
    public Vec3 getUpper() {
        if (boxComponent != null) {
            return new Vec3(boxComponent.getSize()).scale(0.5f, 1f, 0.5f);
        }
        return new Vec3();
    }

    @Override
    public void startDrag() {
        if (boxComponent != null) {
            boxComponent.startDrag();
        }
    }

    @Override
    public void setDragChanges(Mat4 transform, Vec3 start, Vec3 end, Vec3 lower, Vec3 upper, boolean doneDragging) {
        // The new size is upper minus lower, and the new origin is the base centre: x and z are
        // averaged and the lower y is kept. For lower (-1,0,-2) and upper (3,3,2), the size is
        // (4,3,4) and the origin is moved by (1,0,0) in the box's frame.
        if (boxComponent != null) {
            Vec3 size = new Vec3(upper).sub_(lower);
            Vec3 centerPos = new Vec3((lower.x + upper.x) / 2, lower.y, (lower.z + upper.z) / 2);
            Mat4 newTransform = new Mat4(transform).translate(centerPos);
            if (doneDragging) {
                Vec3 worldDrag = new Vec3(end).sub_(start);
                // The untranslated transform is passed alongside the new one, together with the
                // world drag vector. If the box returns null, no edit is made.
                Edit edit = boxComponent.createEdit(worldDrag, size, new Mat4(transform), newTransform);
                if (edit != null) {
                    editor.doEdit(edit);
                }
            } else {
                boxComponent.set(size, newTransform);
            }
        }
    }

    /**
     * The contract a component implements to be resized by BoxTool. Its size and transform are
     * read by the widget and written back during and after a drag.
     */
    public interface Box {
        Transform3D getTransform();

        void set(Vec3 size, Mat4 transform);

        Vec3 getSize();

        void startDrag();

        Edit createEdit(Vec3 worldDrag, Vec3 size, Mat4 transform, Mat4 newTransform);

        BoxEditor.Mode getBoxEditorMode();
    }
}
