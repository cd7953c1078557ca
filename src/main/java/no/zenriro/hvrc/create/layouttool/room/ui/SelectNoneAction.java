/*
 * Escape-bound menu action that clears the selection through the editor panel. It listens for
 * selection changes and is enabled only while something is selected.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class SelectNoneAction extends AbstractAction
{
    private final RoomEditorApplication app;

    // Held strongly so the weakly registered listener lives as long as this action.
    private final PropertyChangeListener selectionListener = event -> updateEnabled();

    public SelectNoneAction(RoomEditorApplication app)
    {
        super(RoomEditorI18N.get("Select_None"));
        this.app = app;
        app.selection.listeners.addWeakListener(selectionListener);
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        // Sets the initial state; the listener only reacts to later changes.
        updateEnabled();
    }

    private void updateEnabled()
    {
        setEnabled(!app.selection.isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        selectNone();
    }

    public void selectNone()
    {
        app.ui.editorPanel.removeSelection();
    }
}
