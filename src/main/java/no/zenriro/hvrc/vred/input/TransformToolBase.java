/*
 * Adapts a TransformTool to the Tool interface by passing mouse events and view changes to it.
 * Both selection callbacks just call update, ignoring the Selection argument. Enabling, per-frame
 * updates and context menus do nothing here, and subclasses can override them.
 */
package no.zenriro.hvrc.vred.input;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;

public class TransformToolBase implements Tool {
    protected final TransformTool transformTool;

    public TransformToolBase(TransformTool transformTool) {
        this.transformTool = transformTool;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void viewChanged() {
        transformTool.viewChanged();
    }

    @Override
    public boolean handleEvent(EventObject event) {
        // Only mouse events are forwarded; every other event returns false.
        if (event instanceof MouseEvent)
            return transformTool.handleMouseEvent((MouseEvent) event);

        return false;
    }

    @Override
    public void update(float deltaTimeS, InputState inputState) {
    }

    @Override
    public void selectionChanged(Selection selection) {
        transformTool.update();
    }

    @Override
    public void selectionContentChanged() {
        transformTool.update();
    }

    @Override
    public JMenu createContextMenu(int x, int y) {
        return null;
    }

}
