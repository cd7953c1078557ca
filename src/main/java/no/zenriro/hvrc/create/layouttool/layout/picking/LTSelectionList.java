package no.zenriro.hvrc.create.layouttool.layout.picking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

/**
 * class LTSelectionList
 * Synchronized list of selected objects
 */
public final class LTSelectionList implements Iterable<TransformObject>{

	private static final Logger log = Logger.getLogger(LTSelectionList.class.getName());

	/**
	 * Wrapped so that each single call on the list is atomic. Because add checks first, the list
	 * holds each object at most once, in the order it was added.
	 */
	private List<TransformObject> selection = Collections.synchronizedList(new ArrayList<TransformObject>());
	private TransformObject mainSelection = null;

	public LTSelectionList() {
	}
	
	/**
	 * add object into the list
	 * @param object
	 */
	public void add(TransformObject object) {
		// Adding an object that is already present leaves its position unchanged, so it does not
		// become the last element that getSelectedObject falls back to.
		if (!selection.contains(object)) {
			log.log(Level.FINE, "Add {0}",object);
			selection.add(object);
		}
	}

	/**
	 * clear list and it's main selection
	 */
	public void clear() {
		log.log(Level.FINE, "Clear");
		selection.clear();
		mainSelection = null;
	}

	/**
	 * number of object in the list
	 * @return list size
	 */
	public int size() {
		return selection.size();
	}

	/**
	 * get the iterator of the list
	 */
	@Override
	public Iterator<TransformObject> iterator() {
		return selection.iterator();
	}
	
	/**
	 * get a ArrayList of selected objects.	 
	 * @return
	 */
	public List<TransformObject> getSelection() {
		// Returns a copy, so callers can change the result without touching the selection.
		ArrayList<TransformObject> result = new ArrayList<TransformObject>();
		result.addAll(selection);
		return result;
	}
	
	public TransformObject get(int i) {
		return selection.get(i);
	}

	/**
	 * remove the TransformObject from the list of selected objects.
	 * @param object
	 */
	public void remove(TransformObject object) {
		log.log(Level.FINE, "Remove {0}",object);
		selection.remove(object);
		// Compared by identity, so only the same instance clears the main selection.
		if (object == mainSelection) {
			mainSelection = null;
		}
	}

	/**
	 * gets the selected object, usally the main object that have been selected. <br>
	 * if no mainSelection exists, the last object in the list, or null if the list is empty.
	 */
	public TransformObject getSelectedObject() {
		if (mainSelection != null) {
			return mainSelection;
		} else if (!selection.isEmpty()) {
			// With no main selection, the most recently added object is the one returned.
			return selection.get(selection.size() - 1);
		} else {
			return null;
		}
	}


	/**
	 * set the main selection, which is returned by getSelectedObject in preference to the list.
	 * @param mainSelection
	 */
	public void setMainSelection(TransformObject mainSelection) {
		this.mainSelection = mainSelection;
	}

	public boolean contains(TransformObject object) {
		return selection.contains(object);
	}
}
