/*
 * Looks up localized strings for the event package from the "event" resource bundle.
 */
package no.zenriro.hvrc.vreng.event;

import no.zenriro.hvrc.utils.util.SafeBundle;

public class EventI18N {

  private static SafeBundle bundle =
    new SafeBundle("no/zenriro/hvrc/vreng/event/event");

  /**
   * Returns value of key
   */
  public static String get(String key) {
    return bundle.get(key);
  }
}
