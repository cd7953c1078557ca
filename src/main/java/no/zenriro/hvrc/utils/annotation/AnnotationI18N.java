/*
 * Returns annotation strings by key from one shared SafeBundle on the annotation bundle path.
 */
package no.zenriro.hvrc.utils.annotation;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class AnnotationI18N {

    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/utils/annotation/annotation");

    public static String getString(String key) {
        return bundle.get(key);
    }

}
