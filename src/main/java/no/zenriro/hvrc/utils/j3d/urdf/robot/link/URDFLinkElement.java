/*
 * Named link owning a final, initially empty list of visual elements; the list reference never
 * changes, only its contents.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot.link;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFElement;

public class URDFLinkElement extends URDFElement {

  public final List<URDFVisualElement> visualElements = new ArrayList<>();

  public URDFLinkElement() {
  }

  public URDFLinkElement(String name) {
    super(name);
  }

}
