/*
 * Implements Tool with no behaviour of its own. Each callback returns immediately, events are
 * reported as unhandled, and no context menu is offered. The tab pane and component it is built
 * with are stored but not read by any method here.
 */
package no.zenriro.hvrc.vred.input;

import java.util.EventObject;

import javax.swing.JMenu;

import no.zenriro.hvrc.utils.swing.closetab.CloseTabPane;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class DelegateToCloseTabPane implements Tool {
    private final CloseTabPane closeTabPane;
    private final SimulationComponent component;

    public DelegateToCloseTabPane(CloseTabPane closeTabPane, SimulationComponent component) {
        this.closeTabPane = closeTabPane;
        this.component = component;
    }

    private Tool getTool() {
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void viewChanged() {
    }

    @Override
    public boolean handleEvent(EventObject ev) {
        // A false result leaves every event free for other handlers.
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
    }

    @Override
    public JMenu createContextMenu(int x, int y) {
        // A null result means this tool adds no context menu entries.
        return null;
    }
}
