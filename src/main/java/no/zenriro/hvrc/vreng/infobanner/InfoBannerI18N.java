/*
 * Looks up localized banner strings by key from the infobanner resource bundle through SafeBundle.
 */
package no.zenriro.hvrc.vreng.infobanner;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class InfoBannerI18N {

	private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vreng/infobanner/infobanner");
	
	public static String get(String s){
		return bundle.get(s);
	}
	
}
