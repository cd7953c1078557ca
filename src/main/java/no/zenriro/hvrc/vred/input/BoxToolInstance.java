/*
 * Binds one Box and one BoxEditor mode to a shared BoxTool. Enabling this instance first points
 * the shared tool at its own box and mode, then enables the tool. All other callbacks except the
 * context menu are forwarded unchanged.
 */
package no.zenriro.hvrc.vred.input;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditor;

public class BoxToolInstance implements Tool {
    private final BoxTool boxTool;
    private final BoxTool.Box box;
    private final BoxEditor.Mode mode;

    public BoxToolInstance(BoxTool boxTool, BoxTool.Box box, BoxEditor.Mode mode) {
        this.boxTool = boxTool;
        this.box = box;
        this.mode = mode;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The box is set only on enable, so after disabling, the shared tool still refers to this
        // box until another instance enables it.
        if (enabled) {
            boxTool.setBox(box, mode);
        }
        boxTool.setEnabled(enabled);
    }

    @Override
    public void viewChanged() {
        boxTool.viewChanged();
    }

    @Override
    public boolean handleEvent(EventObject ev) {
        return boxTool.handleEvent(ev);
    }

    @Override
    public void update(float dt, InputState s) {
        boxTool.update(dt, s);
    }

    @Override
    public void selectionChanged(Selection selection) {
        boxTool.selectionChanged(selection);
    }

    @Override
    public void selectionContentChanged() {
        boxTool.selectionContentChanged();
    }

    @Override
    public JMenu createContextMenu(int x, int y) {
        return null;
    }

    @Override
    public String toString() {
        // Lists the tool as the translated "Resize" label followed by the box's own string form.
        return VREditorI18N.get("Resize") + " " + box;
    }
}
