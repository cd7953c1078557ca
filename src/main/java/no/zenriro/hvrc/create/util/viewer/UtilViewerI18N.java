/*
 * Looks up localised viewer strings by key in the util bundle and exposes the underlying
 * ResourceBundle.
 */
package no.zenriro.hvrc.create.util.viewer;

import java.util.ResourceBundle;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class UtilViewerI18N {

	private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/create/util/util");

	public static String getString(String key) {
		return bundle.get(key);
	}

	public static ResourceBundle getBundle() {
		return bundle.getBundle();
	}
}
