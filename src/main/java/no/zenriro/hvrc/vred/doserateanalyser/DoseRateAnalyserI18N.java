/*
 * Looks up translated interface text by key from one SafeBundle loaded with the class.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class DoseRateAnalyserI18N {
	private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vred/doserateanalyser/doserateanalyser");

	public static String get(String key) {
		return bundle.get(key);
	}
}
