/*
 * Holds a room as an ordered list of wall groups that can be iterated directly. It also gives
 * flattened views of all corners and walls, finds the group that owns a corner, makes a deep copy
 * and fires change events. No method here fires an event except notifyListeners, so code that
 * edits groups must call it for listeners to react.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.util.ListenerList;

public class Room implements Iterable<WallGroup>
{
    public final ListenerList<PropertyChangeListener> listeners = new ListenerList<>();

    public final List<WallGroup> wallGroups = new ArrayList<>();

    @Override
    public Iterator<WallGroup> iterator()
    {
        return wallGroups.iterator();
    }

    /**
     * Copies corners into a new list, group by group in list order. Changing the returned list
     * leaves the groups untouched.
     */
    public Iterable<Corner> getAllCorners()
    {
        List<Corner> result = new ArrayList<>();
        for (WallGroup wallGroup : this)
        {
            for(Corner corner : wallGroup.corners)
            {
                result.add(corner);
            }
        }
        return result;
    }

    public Iterable<WallGroup.Wall> getAllWalls()
    {
        List<WallGroup.Wall> result = new ArrayList<>();
        for (WallGroup wallGroup : this)
        {
            for(WallGroup.Wall wall : wallGroup.walls)
            {
                result.add(wall);
            }
        }
        return result;
    }

    /**
     * Each group is cloned with the new room as its owner. Listeners are not carried over, so the
     * copy starts with none.
     */
    public Room cloneRoom()
    {
        Room result = new Room();
        for (WallGroup wg : this)
        {
            result.wallGroups.add(wg.cloneWallGroup(result));
        }
        return result;
    }

    /**
     * Returns the first group whose contains accepts the corner, or null when none does.
     */
    public WallGroup getWallGroup(Corner corner)
    {
        for(WallGroup wallGroup : this)
        {
            if (wallGroup.contains(corner)) return wallGroup;
        }
        return null;
    }

    public void notifyListeners()
    {
        final PropertyChangeEvent event = new PropertyChangeEvent(this, "Room", this, this);
        for(PropertyChangeListener listener : listeners)
        {
            listener.propertyChange(event);
        }
    }
}
