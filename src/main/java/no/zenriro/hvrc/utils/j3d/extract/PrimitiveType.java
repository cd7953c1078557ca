/*
 * Maps Java 3D geometry array classes to triangle, line or point primitives by their simple class
 * name, and gives the vertex count per primitive.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import org.jogamp.java3d.GeometryArray;

public enum PrimitiveType {
  TRIANGLE, LINE, POINT;

  public int getElementCount() {
    switch (this) {
      case TRIANGLE:
        return 3;
      case LINE:
        return 2;
      case POINT:
      default:
        return 1;
    }
  }

  public static PrimitiveType from(GeometryArray ga) {
    return from(ga.getClass());
  }

  public static PrimitiveType from(Class gaClass) {
    String n = gaClass.getSimpleName();
    // Quad arrays count as triangles, and any other name throws.
    if (n.contains("Triangle") || n.contains("Quad"))
      return TRIANGLE;
    if (n.contains("Line"))
      return LINE;
    if (n.contains("Point"))
      return POINT;
    throw new IllegalArgumentException("MeshType not found for geometry " + n);
  }
}
