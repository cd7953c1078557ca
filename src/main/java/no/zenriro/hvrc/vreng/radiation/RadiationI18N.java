/*
 * Looks up localised radiation texts by id in one bundle that is shared across the application and
 * loaded once.
 */
package no.zenriro.hvrc.vreng.radiation;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class RadiationI18N {
	private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vreng/radiation/radiation");
	
	public static String get(String id) {
		return bundle.get(id);
	}
}
