package no.zenriro.hvrc.create.util.viewer.camera;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Provides I18N support for the no.zenriro.hvrc.create.util.viewer.camera package.
 *
 */
public class CameraI18N {

	// =========================================================================
    // INSTANCE VARIABLES
	// =========================================================================
	private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/create/util/viewer/camera/camera");

	// =========================================================================
    // PUBLIC METHODS
	// =========================================================================
	/**
	 * Looks up the localized String for the given key.
	 * @param key key from which the corresponding String is to be found
	 * @return string corresponding to the key
	 */
	public static String getString(String key) {
		// Every lookup shares one bundle, which is loaded once when the class is first used.
		return bundle.get(key);
	}
}
