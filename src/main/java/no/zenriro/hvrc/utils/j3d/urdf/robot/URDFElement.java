/*
 * Abstract base that gives URDF model elements an optional public name.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot;

public abstract class URDFElement {

  public String name;

  public URDFElement() {
  }

  public URDFElement(String name) {
    this.name = name;
  }

}
