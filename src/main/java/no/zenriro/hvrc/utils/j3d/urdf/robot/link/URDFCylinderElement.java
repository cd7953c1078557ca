/*
 * Cylinder shape that keeps radius and length as unparsed strings, set by the constructor or
 * directly.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

public class URDFCylinderElement extends URDFShapeElement {

  public String radius;
  public String length;

  public URDFCylinderElement() {
  }

  public URDFCylinderElement(String radius, String length) {
    this.radius = radius;
    this.length = length;
  }

}
