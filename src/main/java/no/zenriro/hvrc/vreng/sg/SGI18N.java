package no.zenriro.hvrc.vreng.sg;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Static lookup of localized texts used in the scene graph package.
 */
public class SGI18N {

	private static SafeBundle bundle =
		new SafeBundle("no/zenriro/hvrc/vreng/sg/sg");

	/**
	 * Returns value of key
	 */
	public static String get(String key) {
		return bundle.get(key);
	}
}
