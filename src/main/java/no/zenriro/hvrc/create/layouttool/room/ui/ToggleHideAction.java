/*
 * H-bound menu action that toggles the hidden flag of the selected wall. It is enabled while
 * anything is selected, tracked through a weakly registered selection listener.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class ToggleHideAction extends AbstractAction
{
    private final RoomEditorApplication app;
    /**
     * Stored in a field so the weak registration has a reference held by this action for as long
     * as the action exists.
     */
    private final PropertyChangeListener selectionListener = event -> updateEnabled();

    public ToggleHideAction(RoomEditorApplication app)
    {
        super(RoomEditorI18N.get("Toggle_Hide"));
        this.app = app;
        app.selection.listeners.addWeakListener(selectionListener);
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, 0));
        // Sets the initial enabled state before any selection event arrives.
        updateEnabled();
    }

    private void updateEnabled()
    {
        setEnabled(!app.selection.isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        toggleHide();
    }

    public void toggleHide()
    {
        // Only walls can be hidden; the action is also enabled for other selections.
        if (app.selection.wall != null) app.selection.wall.toggleHidden();
    }
}
