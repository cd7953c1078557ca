/*
 * Static lookup of localized parametric-object strings from one SafeBundle created when the class
 * loads.
 */
package no.zenriro.hvrc.create.util.parametric;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class ParametricI18N {
	private static SafeBundle bundle = new SafeBundle(
			"no/zenriro/hvrc/create/util/parametric/parametric");

	public static String getString(String key) {
		return bundle.get(key);
	}
	
}
