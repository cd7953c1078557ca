/*
 * Mesh shape pointing at a file path, with its scale kept as an unparsed string.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

import java.nio.file.Path;

public class URDFMeshElement extends URDFShapeElement {

  public Path meshPath;
  public String scale;

  public URDFMeshElement() {
  }

  public URDFMeshElement(Path meshPath, String scale) {
    this.meshPath = meshPath;
    this.scale = scale;
  }

}
