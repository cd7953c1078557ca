/*
 * Looks up localised strings for this package from the bullet resource bundle.
 */
package no.zenriro.hvrc.vreng.bullet;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class BulletI18N {

	private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vreng/bullet/bullet");

	public static String get(String key) {
		return bundle.get(key);
	}
}
