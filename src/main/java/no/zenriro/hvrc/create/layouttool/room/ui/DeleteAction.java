/*
 * A Swing action, bound to the Delete key, that is enabled only while something is selected. It
 * re-checks this on each selection change. Running it removes the selected corner from its wall
 * group, or else removes the selected wall.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class DeleteAction extends AbstractAction {
    private final RoomEditorApplication app;
    /**
     * Held in a field so the listener stays reachable for as long as this action does.
     */
    private final PropertyChangeListener selectionListener;

    public DeleteAction(RoomEditorApplication app) {
        super(RoomEditorI18N.get("Delete"));
        this.app = app;
        selectionListener = (PropertyChangeEvent evt) -> updateEnabled();
        app.selection.listeners.addWeakListener(selectionListener);
        putValue(AbstractAction.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        // Sets the starting state, since the listener only reacts to later changes.
        updateEnabled();
    }

    private void updateEnabled() {
        setEnabled(!app.selection.isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        deleteSelectedObject();
    }

    /**
     * A selected corner takes priority over a selected wall; with neither selected nothing
     * changes.
     */
    public void deleteSelectedObject() {
        Corner corner = app.selection.corner;
        if (corner != null) {
            // TODO how to remove this wall group, if there is no more walls?
            WallGroup wg = app.getRoom().getWallGroup(corner);
            if (wg != null) {
                wg.removeCorner(corner);
            }
        } else {
            if (app.selection.wall != null) {
                app.selection.wall.remove();
            }
        }
    }
}
