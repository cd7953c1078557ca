/*
 * Named visual of a link that ties a geometry shape to an origin offset and a material; any of the
 * three stays null until set.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFMaterialElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFOriginElement;

public class URDFVisualElement extends URDFElement {

  public URDFGeometryElement geometryElement;
  public URDFOriginElement originElement;
  public URDFMaterialElement materialElement;

  public URDFVisualElement() {
  }

  public URDFVisualElement(String name) {
    super(name);
  }

}
