/*
 * Root of a parsed robot: an ordered element list, which RobotPosePanel scans for joints, plus
 * materials keyed by name.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class URDFRobotElement extends URDFElement {

  public final List<URDFElement> elements = new ArrayList<>();
  public final Map<String, URDFMaterialElement> materials = new HashMap<>();

  public URDFRobotElement() {
  }

  public URDFRobotElement(String name) {
    super(name);
  }

}
