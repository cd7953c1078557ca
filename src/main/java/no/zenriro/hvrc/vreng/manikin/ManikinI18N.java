/*
 * Looks up localised manikin strings by key in a single shared bundle, which is loaded when the
 * class is first initialised.
 */
package no.zenriro.hvrc.vreng.manikin;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class ManikinI18N
{
	private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vreng/manikin/manikin");

	public static String get(String key) {
		return bundle.get(key);
	}
}
