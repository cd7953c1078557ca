/*
 * Bundles a vertex's coordinate, normal, color and texture coordinate arrays so that equal
 * vertices can be found through equals and hashCode, as Mesh does when compacting. Null arrays
 * compare equal only to null. Float arrays compare by Arrays.equals, so 0.0f and -0.0f differ
 * while NaN matches NaN.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import java.util.Arrays;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;

/**
 * Vertex is the combined attributes of a vertex. Note that there are no index set on the vertex. Vertex can be equal to another depending on the set attributes.
 */
public class Vertex {
  public float[] coord;
  public float[] normal;
  public float[] color;
  public float[][] texCoords;

  public Vertex() {
  }


  /**
   * Copy constructor
   */
  public Vertex(Vertex other) {
    // Deep copy: each array is cloned, and each texture coordinate set separately, so the copy can
    // be changed without touching the original.
    if (other.coord != null)
      coord = other.coord.clone();
    if (other.normal != null)
      normal = other.normal.clone();
    if (other.color != null)
      color = other.color.clone();
    if (other.texCoords != null) {
      texCoords = new float[other.texCoords.length][];
      for (int i = 0; i < texCoords.length; i++) {
        if (other.texCoords[i] != null)
          texCoords[i] = other.texCoords[i].clone();
      }
    }
  }

  /**
   * Transformed vertex, this one may contain duplicate coordinates
   */
  public Vertex createTransformed(Mat4 tf) {
    Vertex copy = new Vertex(this);
    // Coordinates move as points and normals as directions, and normals are then renormalized;
    // color and texture coordinates are kept from the copy.
    copy.coord = tf.transformAsPoint(new Vec3(coord)).toFloats();
    if (normal != null) {
      copy.normal = tf.transformAsVector(new Vec3(normal)).normalize_().toFloats();
    }
    return copy;
  }




  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Vertex vertex = (Vertex) o;

    if (!Arrays.equals(color, vertex.color)) return false;
    if (!Arrays.equals(coord, vertex.coord)) return false;
    if (!Arrays.equals(normal, vertex.normal)) return false;
    if (!ArrayUtils.equals(texCoords, vertex.texCoords)) return false;

    return true;

  }

  @Override
  public int hashCode() {
    // Arrays are hashed by content, so changing them after a vertex is used as a map key breaks
    // lookups.
    int result = coord != null ? Arrays.hashCode(coord) : 0;
    result = 31 * result + (normal != null ? Arrays.hashCode(normal) : 0);
    result = 31 * result + (color != null ? Arrays.hashCode(color) : 0);
    result = 31 * result + (texCoords != null ? ArrayUtils.hashCode(texCoords) : 0);
    return result;
  }
}
