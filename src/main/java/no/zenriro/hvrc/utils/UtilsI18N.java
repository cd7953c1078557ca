/*
 * Returns strings by key from one shared SafeBundle built on the utils bundle path.
 */
package no.zenriro.hvrc.utils;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class UtilsI18N {

    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/utils/utils");

    public static String get(String key) {
        return bundle.get(key);
    }

}
