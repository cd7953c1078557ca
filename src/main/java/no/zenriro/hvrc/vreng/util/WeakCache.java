/*
 * Caches values by the URL and modification time they were loaded from. Values are the weak keys,
 * so an entry disappears once nothing else references its value.
 */
package no.zenriro.hvrc.vreng.util;

import java.net.URL;
import java.util.HashSet;
import java.util.WeakHashMap;

public class WeakCache<T> {
	private WeakHashMap<T, Info> cache = new WeakHashMap<>();

	public synchronized T get(URL modelURL, long lastModified) {
		// Iterates over a copy of the keys because a match may be removed inside the loop. URLs
		// are compared as strings, and a differing lastModified evicts the entry and reports a
		// miss.
		for (T v :  new HashSet<>(cache.keySet())) {
			Info info  = cache.get(v);
			if (info.url.toString().equals(modelURL.toString())) {
				// Only return if not changed lastModified
				if (info.lastModified == lastModified)
					return v;
				else {
					cache.remove(v);
					return null;
				}
			}
		}
		
		return null;
	}

	public synchronized void add(URL modelURL, T value, long lastModified) {
		// Several values may share one URL, in which case get returns whichever the scan meets
		// first.
		cache.put(value, new Info(modelURL, lastModified));
	}

	static class Info {
		URL url;
		long lastModified = 0;

		Info(URL url, long lastModified) {
			this.url = url;
			this.lastModified = lastModified;
		}
	}
}
