package no.zenriro.hvrc.create.core.tags;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class TagsI18N {

	private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/create/core/tags/tags");

	/**
	 * Looks up a localised string for the key in the tags bundle.
	 */
	public static String getString(String key) {
		return bundle.get(key);
	}
}
