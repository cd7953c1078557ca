package no.zenriro.hvrc.viewer.util;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class UtilI18N {

    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/viewer/util/util");

    /**
     * Looks up key in this package's bundle, loaded once.
     */
    public static String get(String key) {
        return bundle.get(key);
    }

}
