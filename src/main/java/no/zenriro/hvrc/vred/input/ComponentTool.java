/*
 * Stands in for whichever Tool a Property currently holds, passing most callbacks to it when it is
 * non-null. The last enabled state is remembered. When toolChanged receives the property's change
 * event, the outgoing tool is disabled and the incoming one is given that state, so swapping tools
 * keeps the active state.
 */
package no.zenriro.hvrc.vred.input;

import java.beans.PropertyChangeEvent;
import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;

public class ComponentTool implements Tool {
    final Property<Tool> componentTool;

    /**
     * Starts false, so a tool placed in the property before this wrapper is enabled stays
     * disabled.
     */
    boolean enabled = false;

    public ComponentTool(Property<Tool> componentTool) {
        this.componentTool = componentTool;
    }

    void toolChanged(PropertyChangeEvent evt) {
        Object oldValue = evt.getOldValue();
        // The instanceof checks also filter out null old or new values.
        if (oldValue instanceof Tool) {
            ((Tool) oldValue).setEnabled(false);
        }
        Object newValue = evt.getNewValue();
        if (newValue instanceof Tool) {
            ((Tool) newValue).setEnabled(enabled);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        Tool tool = componentTool.get();
        if (tool != null) {
            tool.setEnabled(this.enabled);
        }
    }

    @Override
    public void viewChanged() {
        Tool tool = componentTool.get();
        if (tool != null) {
            tool.viewChanged();
        }
    }

    /**
     * Returns false when no tool is held, so the event stays unconsumed.
     */
    @Override
    public boolean handleEvent(EventObject ev) {
        boolean handled = false;

        Tool tool = componentTool.get();
        if (tool != null) {
            handled = tool.handleEvent(ev);
        }
        return handled;
    }

    @Override
    public void update(float dt, InputState s) {
        Tool tool = componentTool.get();
        if (tool != null) {
            tool.update(dt, s);
        }
    }

    /**
     * Unlike the other callbacks, selection changes are not passed on to the held tool.
     */
    @Override
    public void selectionChanged(Selection selection) {
    }

    @Override
    public void selectionContentChanged() {
        Tool tool = componentTool.get();
        if (tool != null) {
            tool.selectionContentChanged();
        }
    }

    @Override
    public JMenu createContextMenu(int x, int y) {
        return null;
    }

    @Override
    public String toString() {
        return "Component";
    }
}
