/*
 * Pairs a joint name with its position and orientation interpolators.
 */
package no.zenriro.hvrc.vreng.anim;

public class Joint {
  String name;
  PositionInterpolator posInterp;
  OrientationInterpolator rotInterp;
}
