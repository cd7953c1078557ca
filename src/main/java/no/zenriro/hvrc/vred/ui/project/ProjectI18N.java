/*
 * Looks up localized strings for this package from the project resource bundle by key.
 */
package no.zenriro.hvrc.vred.ui.project;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class ProjectI18N
{
    private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vred/ui/project/project");

    public static String get(String key) 
    {
        return bundle.get(key);
    }
    
}
