package no.zenriro.hvrc.vred.selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.zenriro.hvrc.utils.util.ListenerList;

/**
 * Maintains a list of selected SimulationObjects or other Objects.
 * A single selection keeps at most one element in its list.
 */
public class Selection implements Iterable<Object> {

    public static enum Type {SINGLE, MULTI}

    private final Type type;
    /**
     * The copy-on-write list lets setSelection remove elements while it loops over them. Every
     * iterator works on a snapshot and never sees later changes.
     */
    private final List<Object> selection = new CopyOnWriteArrayList<Object>();
    private final ListenerList<SelectionListener> listeners = new ListenerList<SelectionListener>();

    public Selection(Type type) {
        this.type = type;
    }

    public Selection(Selection selection) {
        this.type = selection.type;
        addAll(selection);
    }

    public Type getType() {
        return type;
    }


    /**
     * @return a List of selected objects
     */
    public List<Object> getAll() {
        // The returned list is a copy, so changing it does not change the selection.
        return new ArrayList<Object>(selection);
    }

    public void addAll(Selection selection) {
        addAll(selection.selection);
    }

    /**
     * Converts the input selection to this type
     * @param selection
     * @return the toThisType() selection
     */
    public Selection toThisType(Selection selection) {
        // If the types are equal, the argument itself is returned, not a copy.
        if (type != selection.type) {
            Selection result = new Selection(type);
            // MULTI to SINGLE with more than one element keeps only the last one. With zero or one
            // element, everything is copied.
            if (type == Type.SINGLE && selection.type == Type.MULTI && selection.size() > 1) {
                result.add(selection.getLast());
            } else {
                result.addAll(selection.selection);
            }
            return result;
        } else {
            return selection;
        }
    }

    /**
     * Adds all objects in the collection that are not already added 
     * @param collection
     */
    public void addAll(Collection collection) {
        if (type == Type.SINGLE) {
            // SINGLE keeps only the last element of the collection. An empty collection leaves the
            // selection unchanged and sends no notification.
            Object[] objects = collection.toArray(new Object[collection.size()]);
            if (objects.length > 0) {
                selection.clear();
                selection.add(objects[objects.length - 1]);
                notifyListeners();
            }
        } else {
            // Only objects that are already selected are filtered out. The rest are appended in
            // collection order.
            Collection toAdd = new ArrayList(collection);
            toAdd.removeAll(selection);
            if (toAdd.size() > 0) {
                selection.addAll(toAdd);
                notifyListeners();
            }
        }
    }

    /**
     * Toggles each object in the collection: selected ones are removed, unselected ones are
     * appended. Example: selection [a,b] and collection [b,c] give [a,c]. SINGLE does not toggle
     * and behaves like addAll.
     */
    public void invertAll(Collection collection) {
        if (type == Type.MULTI) {
            List common = new ArrayList(collection);
            common.retainAll(selection);
            List toAdd = new ArrayList(collection);
            toAdd.removeAll(common);

            List result = new ArrayList( selection );
            result.removeAll(common);
            result.addAll(toAdd);
            // Listeners are notified only if the content or order actually changed.
            if (!selection.equals(result)) {
                selection.clear();
                selection.addAll(result);
                notifyListeners();
            }
        } else {
            addAll(collection);
        }
    }

    /**
     * Puts the Object last in the list!
     * @param object can be null
     */
    public void add(Object object) {
        // Null is ignored. An object that is already selected is not moved to the end, and no
        // notification is sent.
        if (object != null && !selection.contains(object)) {
            if (type == Type.SINGLE) {
                selection.clear();
            }
            selection.add(object);
            notifyListeners();
        }
    }

    /**
     * removes the object from the selection
     * @param object
     */
    public void remove(Object object) {
        // Listeners are notified only if the object was actually present.
        if (selection.remove(object)) {
            notifyListeners();
        }
    }

    /**
     * @param object
     * @return true if the object is selected, otherwise false
     */
    public boolean contains(Object object) {
        return selection.contains(object);
    }

    /**
     * @return the last added object in the multi-selection or last added object for single-selection, or null
     * if empty
     */
    public Object getLast() {
        if (selection.isEmpty()) {
            return null;
        } else {
            return selection.get(selection.size() - 1);
        }
    }

    /**
     * @return the number of selected objects
     */
    public int size() {
        return selection.size();
    }

    /**
     * clears the selection
     */
    public void clear() {
        if (selection.size() > 0) {
            selection.clear();
            notifyListeners();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Selection other = (Selection) obj;
        // Equality compares the type and the elements in order, and ignores listeners. Because the
        // contents change, the hash changes too, so a Selection should not be kept as a key in
        // hash-based collections while it is being modified.
        if (type != other.type && (type == null || !type.equals(other.type) )) {
            return false;
        }
        if (this.selection != other.selection && (this.selection == null || !this.selection.equals(other.selection))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 67 * hash + (this.selection != null ? this.selection.hashCode() : 0);
        return hash;
    }


    /**
     * Removes the current Selection and sets the Selection 
     * to this seleciton
     * @param o a Collection or an Object; null clears the selection
     */
    public void select( Object o ) {
        // The temporary selection has this type, so SINGLE keeps only the last element of a
        // collection. add skips null entries and duplicates.
        Selection selection = new Selection(getType());
        if( o instanceof Collection ) {
            for( Object x : (Collection)o ) {
                selection.add(x);
            }
        } else if (o != null) {
            selection.add( o);
        }
        setSelection( selection );
    }


    /**
     * Will remove all objects that are not in the input selection
     * and then add all objects that are not in this selection which exists in the input
     * selection
     * @param selection
     */
    public void setSelection( Selection selection ) {
        boolean changed = false;
        // This may be the same instance as the argument.
        Selection  selectionThisType = toThisType(selection);
        // Objects are removed first and then added. Objects that stay keep their position, and new
        // ones are appended, so the order can differ from the input. Listeners get one
        // notification for the whole change.
        for (Object object : this.selection) {

            if( !selectionThisType.contains(object) ) {
                changed |= this.selection.remove(object);
            }
        }
        for (Object object : selectionThisType.selection) {
            if( !this.selection.contains(object) ) {
                this.selection.add(object);
                changed = true;
            }
        }
        if(changed)
            notifyListeners();
    }


    public void addListener(SelectionListener listener) {
        listeners.addListener(listener);
    }

    public void addWeakListener( SelectionListener listener ) {
        listeners.addWeakListener(listener);
    }



    public void removeListener(SelectionListener listener) {
        listeners.removeListener(listener);
    }

    private void notifyListeners() {
        // Listeners are called on the calling thread after the change has been made.
        for (SelectionListener l : listeners) {
            l.selectionChanged(this);
        }
    }

    @Override
    public Iterator<Object> iterator() {
        // The iterator walks a snapshot and does not support remove.
        return selection.iterator();
    }


    public String toString() {
        StringBuilder s = new StringBuilder("Selection ");
        for ( Object o : selection ) {
            s.append(o).append("(").append(o.getClass().getSimpleName()).append(") ");
        }
        return s.toString();
    }
}
