package no.zenriro.hvrc.create.layouttool;

import java.util.ResourceBundle;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Simple internationalisation props class
 */
public class LayoutToolI18N
{
	/**
	 * Loaded once when the class is first used; both accessors read this same bundle.
	 */
	private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/create/layouttool/layouttool");

	public static String getString(String key)
	{
		return LayoutToolI18N.bundle.get(key);
	}

	/**
	 * Returns the resource bundle loaded by this I18N class
	 *
	 * @return bundle the resource bundle
	 */
	public static ResourceBundle getBundle()
	{
		return LayoutToolI18N.bundle.getBundle();
	}

}
