/*
 * Box shape whose size array is set by the constructor or directly.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

public class URDFBoxElement extends URDFShapeElement {

  public double[] size;

  public URDFBoxElement() {
  }

  public URDFBoxElement(double[] size) {
    this.size = size;
  }

}
