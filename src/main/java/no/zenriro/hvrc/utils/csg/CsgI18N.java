package no.zenriro.hvrc.utils.csg;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Localised strings for the CSG classes, read from the csg resource bundle.
 */
public class CsgI18N {
    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/utils/csg/csg");

    public static String get(String id) {
        return bundle.get(id);
    }
}
