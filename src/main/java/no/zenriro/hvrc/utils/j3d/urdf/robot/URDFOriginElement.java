/*
 * Pose offset stored as xyz and rpy double arrays, printed with Arrays.toString by toString.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot;

import java.util.Arrays;

public class URDFOriginElement {

  public double[] xyz;
  public double[] rpy;

  @Override
  public String toString() {
    return "URDFOriginElement{" + "xyz=" + Arrays.toString(xyz) + ", rpy=" + Arrays.toString(rpy) + '}';
  }

}
