/*
 * Wrapper holding one shape of any URDFShapeElement subtype, or null.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

public class URDFGeometryElement {

  public URDFShapeElement shapeElement;

}
