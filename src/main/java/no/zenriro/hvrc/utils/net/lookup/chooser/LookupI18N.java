/*
 * Returns localized texts for the server chooser by key, from the lookup resource bundle, through
 * one shared SafeBundle created when the class loads.
 */
package no.zenriro.hvrc.utils.net.lookup.chooser;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class LookupI18N {
    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/utils/net/lookup/chooser/lookup");
    public static String get(String key) {
        return bundle.get(key);
    }
}
