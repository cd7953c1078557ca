package no.zenriro.hvrc.vreng.hud;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Static lookup of localized texts used in the HUD package.
 */
public class HUDI18N {

  private static SafeBundle bundle =
    new SafeBundle("no/zenriro/hvrc/vreng/hud/hud");

  /**
   * Returns value of key
   */
  public static String get(String key) {
    return bundle.get(key);
  }
}
