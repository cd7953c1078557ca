/*
 * Holds one mesh as an optional name plus flat, growable lists of vertex coordinates and normals,
 * and copies either list into a primitive float array on request.
 */
package no.zenriro.hvrc.utils.j3d.stl;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that models a solid read from an STL file (i.e. a mesh).
 * 
 */
public class STLSolid {

  public String name;
  /**
   * The list reference is final but public, so callers fill it in place rather than replacing it.
   */
  public final List<Float> coords = new ArrayList<>();
  public final List<Float> normals = new ArrayList<>();

  public STLSolid() {
  }

  public STLSolid(String name) {
    this.name = name;
  }

  /**
   * Unboxes each element into a new array sized to the list at call time; an empty list gives a
   * zero-length array.
   */
  public float[] getCoordsArray() {
    float[] coordsArray = new float[coords.size()];
    for (int i = 0; i < coords.size(); i++) {
      coordsArray[i] = coords.get(i);
    }
    return coordsArray;
  }

  public float[] getNormalsArray() {
    float[] normalsArray = new float[normals.size()];
    for (int i = 0; i < normals.size(); i++) {
      normalsArray[i] = normals.get(i);
    }
    return normalsArray;
  }

  @Override
  public String toString() {
    return "STLSolid{" 
            + "name=" + name 
            + ", coords=" + coords 
            + ", normals=" + normals 
            + '}';
  }
}
