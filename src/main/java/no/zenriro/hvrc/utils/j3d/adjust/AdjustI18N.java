/*
 * Looks up localized strings for the adjust package from one resource bundle, held in a static
 * field that all callers share.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class AdjustI18N {
    private static final SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/utils/j3d/adjust/adjust");
    public static String get(String key) {
        return bundle.get(key);
    }
}
