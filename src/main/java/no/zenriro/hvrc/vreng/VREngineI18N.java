package no.zenriro.hvrc.vreng;

import no.zenriro.hvrc.utils.util.SafeBundle;

/**
 * Returns a translated string for a given key.
 * 
 */
public class VREngineI18N {
  /**
   * Created once when the class is first loaded and shared by every lookup.
   */
  private static SafeBundle bundle = new SafeBundle("no/zenriro/hvrc/vreng/vreng");

  /**
   * Lookup goes through the one shared bundle.
   */
  public static String get(String key) {
    return bundle.get(key);
  }
}
