/*
 * Loads the neoviewer resource bundle once and returns its text for a key.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class NeoViewerI18N {
    
    private static SafeBundle bundle =
            new SafeBundle("no/zenriro/hvrc/create/util/viewer/neoviewer/neoviewer");
    
    public static String get(String key) {
        return bundle.get(key);
    }

}
