/*
 * Looks up localized editor strings by key from a single bundle shared by all callers.
 */
package no.zenriro.hvrc.vred;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class VREditorI18N
{

    
    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vred/vred");
    public static String get(String key)
    {
        return bundle.get(key);
    }
    
}
