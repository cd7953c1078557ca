/*
 * Binds one DragPathTool.Path to a shared CreatePathTool. Enabling it points the shared tool at
 * this path and then enables the tool. Other callbacks except the context menu are forwarded
 * unchanged.
 */
package no.zenriro.hvrc.vred.input;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;

public class CreatePathToolInstance implements Tool {
    private final DragPathTool.Path path;
    private final CreatePathTool pathTool;

    public CreatePathToolInstance(DragPathTool.Path path, CreatePathTool pathTool) {
        this.path = path;
        this.pathTool = pathTool;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The path is assigned only on enable, so it stays on the shared tool after this instance
        // is disabled.
        if (enabled) {
            pathTool.set(path);
        }
        pathTool.setEnabled(enabled);
    }

    @Override
    public void viewChanged() {
        pathTool.viewChanged();
    }

    @Override
    public boolean handleEvent(EventObject ev) {
        return pathTool.handleEvent(ev);
    }

    @Override
    public void update(float dt, InputState s) {
        pathTool.update(dt, s);
    }

    @Override
    public void selectionChanged(Selection selection) {
        pathTool.selectionChanged(selection);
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
        // Lists the tool as the translated "Create_Walls" label followed by the path's string
        // form.
        return VREditorI18N.get("Create_Walls") + " " + path;
    }
}
