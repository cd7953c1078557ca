package no.zenriro.hvrc.utils.i18n;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Shared message lookup backed by the bundle at no/zenriro/hvrc/utils/i18n/i18n.
 */
public class CommonI18N {
	private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/utils/i18n/i18n");

	public static String get(String key) {
		return bundle.get(key);
	}
}
