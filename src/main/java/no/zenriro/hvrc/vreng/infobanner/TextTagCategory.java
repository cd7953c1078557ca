/*
 * Categories of text tag, each picking an icon in TextTag; toString returns the localized name
 * found under the category's bundle key.
 */
package no.zenriro.hvrc.vreng.infobanner;

import no.zenriro.hvrc.utils.util.SafeBundle;

public enum TextTagCategory
{
	NONE("None"),
	INFO("Info"),
	WARNING("Warning"),
	QUESTION("Question");

	private final static SafeBundle BUNDLE = new SafeBundle("no/zenriro/hvrc/haldenvrtools/util/util");

	private final String i18nKey;

	TextTagCategory(String i18n)
	{
		this.i18nKey = i18n;
	}

	@Override
	public String toString()
	{
		return BUNDLE.getString(i18nKey);
	}
}
