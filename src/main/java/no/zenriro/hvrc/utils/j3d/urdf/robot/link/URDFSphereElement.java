/*
 * Sphere shape whose radius is kept as an unparsed string.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

public class URDFSphereElement extends URDFShapeElement {

  public String radius;

  public URDFSphereElement() {
  }

  public URDFSphereElement(String radius) {
    this.radius = radius;
  }

}
