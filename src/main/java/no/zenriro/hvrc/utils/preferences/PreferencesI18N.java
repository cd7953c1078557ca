package no.zenriro.hvrc.utils.preferences;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * <p>Internationalization helper functions for preferences package</p>
 */
public class PreferencesI18N {

	// bundle of text messages
	private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/utils/preferences/preferences");

	//---------------------------------------------------------------
	// Convenience function to get a localized text
	//---------------------------------------------------------------
	public static String get(String key) {
		// Lookup goes through SafeBundle; keys are the literal strings passed by the preferences
		// classes.
		return bundle.get(key);
	}

}
