package no.zenriro.hvrc.keyframe;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Static lookup of localized texts used in the keyframe packages.
 */
public class KeyframeI18N {

    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/keyframe/keyframe");

    public static String get(String key) {
        return bundle.get(key);
    }
}
