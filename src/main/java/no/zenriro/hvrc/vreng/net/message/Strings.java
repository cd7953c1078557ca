/*
 * An ArrayList of String with helpers that pad with empty strings instead of failing on indexes
 * past the end.
 */
package no.zenriro.hvrc.vreng.net.message;

import java.util.ArrayList;

// Convenience: a list of strings
public class Strings extends ArrayList<String> {

	public Strings(String... strings) {
		for (String string : strings) {
			add(string);
		}
	}

	public void addAll(String... strings) {
		addAll(new Strings(strings));
	}

	public void addAll(int index, String... strings) {
		addAll(index, new Strings(strings));
	}

	/**
	 * Trims from the end, or pads with "", until the size is exactly size.
	 */
	public void setSize(int size) {
		while (size() > size) {
			remove(size() - 1);
		}
		while (size() < size) {
			add("");
		}
	}
	
	public void grow(int size) {
		while (size() < size) {
			add("");
		}
	}
	
	/**
	 * Pads to index+1 first and returns the old value, which is "" for a padded slot; for example,
	 * with size 2, growAndSet(4,"x") gives size 5 and returns "".
	 */
	public String growAndSet(int index, String string) {
		grow(index + 1);
		return super.set(index, string);
	}

	/**
	 * Returns "" instead of throwing for an index out of range.
	 */
	public String safeGet(int index) {
		if (index < 0 || index >= size()) {
			return "";
		}
		return get(index);
	}

	public String[] toStringArray() {
		return super.toArray(new String[size()]);
	}

	public static Strings concat(Strings a, Strings b) {
		Strings strings = new Strings();
		strings.addAll(a);
		strings.addAll(b);

		return strings;
	}

}
