/*
 * Joint that links a parent to a child by name, with a type string, an origin, an axis and
 * optional limits. JointControlPanel reads type and limitElement to pick its slider range, and
 * toString prints every field except name.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.joint;

import java.util.Arrays;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFOriginElement;

public class URDFJointElement extends URDFElement {

  public String type;
  public String parent;
  public String child;
  public URDFOriginElement originElement;
  public double[] axis;
  public URDFLimitElement limitElement;

  public URDFJointElement() {
  }

  public URDFJointElement(String name) {
    super(name);
  }

  @Override
  public String toString() {
    return "URDFJointElement{" + "type=" + type + ", parent=" + parent + ", child=" + child + ", originElement=" + originElement + ", axis=" + Arrays.toString(axis) + ", limitElement=" + limitElement + '}';
  }

}
