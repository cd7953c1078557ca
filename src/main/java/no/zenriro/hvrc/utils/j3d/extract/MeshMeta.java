package no.zenriro.hvrc.utils.j3d.extract;

import java.util.Arrays;

/**
 * A mesh can be either a indexed or non-indexed GeometryArray. This class captures the descriptive properties.
 */
public class MeshMeta {
  /**
   * Two metas built from separate but equal texCoordSetMap arrays are equal and hash alike. type
   * must be non-null, or hashCode throws.
   */
  public final PrimitiveType type;
  public final int vertexFormat;
  /** Number of texcoord sets, as in GeometryArray */
  public final int texCoordSetCount;
  /** The texture coordinate set index for the texture unit */
  public final int[] texCoordSetMap;

  public MeshMeta(PrimitiveType type, int vertexFormat, int texCoordSetCount, int[] texCoordSetMap) {
    this.type = type;
    this.vertexFormat = vertexFormat;
    this.texCoordSetCount = texCoordSetCount;
    // The array is kept by reference, so later changes to it change equals and hashCode.
    this.texCoordSetMap = texCoordSetMap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MeshMeta mesh = (MeshMeta) o;

    if (texCoordSetCount != mesh.texCoordSetCount) return false;
    if (vertexFormat != mesh.vertexFormat) return false;
    if (!Arrays.equals(texCoordSetMap, mesh.texCoordSetMap)) return false;
    if (type != mesh.type) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    result = 31 * result + vertexFormat;
    result = 31 * result + texCoordSetCount;
    result = 31 * result + (texCoordSetMap != null ? Arrays.hashCode(texCoordSetMap) : 0);
    return result;
  }
}
