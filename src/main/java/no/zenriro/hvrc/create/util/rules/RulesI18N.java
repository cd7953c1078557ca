/*
 * Looks up localized rule UI strings by key from one shared resource bundle.
 */
package no.zenriro.hvrc.create.util.rules;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class RulesI18N {
	private static SafeBundle bundle = new SafeBundle(
			"no/zenriro/hvrc/create/util/rules/rules");

	public static String get(String key) {
		return bundle.get(key);
	}
}
