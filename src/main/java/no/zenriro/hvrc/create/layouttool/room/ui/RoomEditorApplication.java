/*
 * Owns the room being edited, the current and hover selections, the grid toggle, the undo history
 * and the window. Any room, selection or grid change repaints the editor panel. After construction
 * the room field holds a clone made by setRoom; apply hands that clone to History, and undo and
 * redo are left to it.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;

public class RoomEditorApplication extends DefaultPropertyOwner
{
    public final RoomEditorUI ui;
    public final Selection mouseOverSelection = new Selection();
    public final Selection selection = new Selection();

    private Room room;
    private History history = new History(this);
    public final Property<Boolean> grid = addObjectProperty("Grid", true);

    public RoomEditorApplication()
    {
        room = new Room();
        // setRoom replaces the field with a clone, so the lines below, which read the field, build
        // the starting rectangle with corners (1,1) to (5,3) on that clone.
        setRoom(room);
        final WallGroup wg = new WallGroup(room);
        wg.addCorner(new Corner(1, 1));
        wg.addCorner(new Corner(5, 1));
        wg.addCorner(new Corner(5, 3));
        wg.addCorner(new Corner(1, 3));
        wg.setClosed(true);
        room.wallGroups.add(wg);

        // The repaint listeners read ui only when an event fires, not when they are registered,
        // which is why setRoom could register one before this assignment.
        this.ui = new RoomEditorUI(this);
        selection.listeners.addListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                ui.editorPanel.repaint();
            }
        });
        mouseOverSelection.listeners.addListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                ui.editorPanel.repaint();
            }
        });
    }

    protected void ownerPropertyChange(PropertyChangeEvent event)
    {
        // Of the owner's properties, only the grid property triggers a repaint here.
        if (event.getSource() == grid) ui.editorPanel.repaint();
    }

    public void undo()
    {
        history.undo();
    }

    public void redo()
    {
        history.redo();
    }

    public void apply()
    {
        history.apply(room);
    }

    public void setRoom(Room room)
    {
        // Because of the clone, later edits to the caller's room do not reach the editor.
        // Listeners of the previous room are not moved to the copy.
        this.room = room.cloneRoom();
        this.room.listeners.addListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                ui.editorPanel.repaint();
            }
        });
    }

    public Room getRoom()
    {
        return room;
    }
}
