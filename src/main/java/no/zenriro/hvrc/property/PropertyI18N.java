/*
 * Looks up localised property text by key through one shared SafeBundle.
 */
package no.zenriro.hvrc.property;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class PropertyI18N {
    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/property/property");
    
    public static String get(String key) {
        return bundle.get(key);
    }
}
