/*
 * One animation: its name, driving TimeSensor, and joints keyed by name.
 */
package no.zenriro.hvrc.vreng.anim;

import java.util.HashMap;
import java.util.Map;

public class JointAnimation {
  String name;
  TimeSensor timeSensor;
  Map<String, Joint> joints = new HashMap<String, Joint>();
}
