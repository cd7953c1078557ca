/*
 * Tracks running progress messages, each under a Long key that start hands out in increasing
 * order, and tells one optional listener when an entry is added or removed. Every access locks the
 * keys map, and listener callbacks run while that lock is held, so a listener can call the getters
 * on the same thread.
 */
package no.zenriro.hvrc.utils.progress;

import java.util.SortedMap;
import java.util.TreeMap;

public class Progress {

	public interface Listener {

		void progressStarted(Progress progress, Object key);

		void progressEnded(Progress progress, Object key);
	}

	/**
	 * Sorted by key, so firstKey gives the oldest running message and lastKey the newest.
	 */
	private final SortedMap<Object, String> keys = new TreeMap<>();
	private long nextKey = 0L;
	private Listener listener;

	public Object start(String message) {
		synchronized (keys) {
			Long nextKey = this.nextKey++;
			keys.put(nextKey, message);
			if (listener != null)
				listener.progressStarted(this, nextKey);
			return nextKey;
		}
	}

	public void stop(Object key) {
		synchronized (keys) {
			boolean wasEmpty = keys.isEmpty();
			keys.remove(key);
			if (listener != null && !wasEmpty)
				listener.progressEnded(this, key);
		}
	}

	public String getMessage() {
		synchronized (keys) {
			if (keys.size() > 0)
				return keys.get(keys.firstKey());
			else
				return "";
		}
	}

	public String getMessage(Object key) {
		synchronized (keys) {
			if (keys.size() > 0 && keys.containsKey(key))
				return keys.get(key);
			else
				return "";
		}
	}

	public String getLastMessage() {
		synchronized (keys) {
			if (keys.size() > 0)
				return keys.get(keys.lastKey());
			else
				return "";
		}
	}

	public boolean isEmpty() {
		synchronized (keys) {
			return keys.isEmpty();
		}
	}

	public void setListener(Listener listener) {
		synchronized (keys) {
			this.listener = listener;
		}
	}

}
