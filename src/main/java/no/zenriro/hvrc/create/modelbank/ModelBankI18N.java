/*
 * Returns localized Model Bank strings by key from one shared SafeBundle.
 */
package no.zenriro.hvrc.create.modelbank;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class ModelBankI18N {

	private final static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/create/modelbank/modelbank");

	public static String get(String key) {
		return bundle.get(key);
	}

}
