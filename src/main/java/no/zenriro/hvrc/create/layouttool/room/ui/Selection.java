/*
 * Mutable holder for what is selected: one nullable reference each to a corner, a wall and a hole.
 * It notifies listeners on change, and it is empty when all three are null.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import no.zenriro.hvrc.utils.util.ListenerList;

public class Selection
{
    public Corner corner;
    public WallGroup.Wall wall;
    public Hole hole;

    public final ListenerList<PropertyChangeListener> listeners = new ListenerList<>();

    public boolean isEmpty()
    {
        return corner == null && wall == null && hole == null;
    }

    /**
     * Copies all three references but notifies only if at least one differed by identity. Returns
     * whether anything changed.
     */
    public boolean set(Selection other)
    {
        boolean result = !equalsSelection(other);
        this.corner = other.corner;
        this.wall = other.wall;
        this.hole = other.hole;
        if (result) notifyListeners();
        return result;
    }

    private boolean equalsSelection(Selection other)
    {
        return corner == other.corner && wall == other.wall && hole == other.hole;
    }

    private void notifyListeners()
    {
        // Old and new values are both this, so listeners get no earlier state and must read the
        // fields.
        final PropertyChangeEvent event = new PropertyChangeEvent(this, "Selection", this, this);
        for (PropertyChangeListener listener : listeners)
        {
            listener.propertyChange(event);
        }
    }

    /**
     * Unlike set, this notifies even when the selection was already empty.
     */
    public void remove()
    {
        this.corner = null;
        this.wall = null;
        this.hole = null;
        notifyListeners();
    }
}
