package no.zenriro.hvrc.utils.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listeners in the order they were added. A listener added with addWeakListener is held weakly
 * and drops out once it is garbage collected. Iteration runs over a copy, so listeners may add or
 * remove listeners while being notified.
 */
public class ListenerList<T> implements Iterable<T> {

	/** Holds either the listener itself or a WeakReference to it. */
	private final List<Object> entries = new ArrayList<>();

	public synchronized void addListener(T listener) {
		entries.add(listener);
	}

	public synchronized void addWeakListener(T listener) {
		entries.add(new WeakReference<T>(listener));
	}

	/**
	 * Removes the first entry holding the listener, strong or weak.
	 */
	public synchronized void removeListener(T listener) {
		for (int i = 0; i < entries.size(); i++) {
			if (get(entries.get(i)) == listener) {
				entries.remove(i);
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object entry) {
		return entry instanceof WeakReference ? ((WeakReference<T>) entry).get() : (T) entry;
	}

	@Override
	public synchronized Iterator<T> iterator() {
		List<T> copy = new ArrayList<>(entries.size());
		for (Iterator<Object> it = entries.iterator(); it.hasNext();) {
			T listener = get(it.next());
			if (listener == null) {
				it.remove(); // collected weak listener
			} else {
				copy.add(listener);
			}
		}
		return copy.iterator();
	}
}
