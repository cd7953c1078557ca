/*
 * Material holding a name, an RGBA colour array and a texture string, with a readable toString.
 */
package no.zenriro.hvrc.utils.j3d.urdf.robot;

import java.util.Arrays;

public class URDFMaterialElement extends URDFElement {

  public double[] rgba;
  public String texture;

  @Override
  public String toString() {
    return "URDFMaterialElement{" + "name=" + name + ", rgba=" + Arrays.toString(rgba) + ", texture=" + texture + '}';
  }

}
