package no.zenriro.hvrc.vreng.net;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Static lookup of localized texts used in the network package.
 */
public class NetI18N {

	private static SafeBundle bundle =
		new SafeBundle("no/zenriro/hvrc/vreng/net/net");

	/**
	 * Returns value of key
	 */
	public static String get(String key) {
		return bundle.get(key);
	}
}
