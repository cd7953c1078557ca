/*
 * Holds one primitive mesh as a list of distinct vertices plus an index list with one entry per
 * added vertex, and turns it back into a Java 3D geometry array. Vertices arrive through add,
 * which deduplicates them with a hash map. createGeometryArray expands the indexes into a flat
 * array, while createIndexedGeometryArray writes each distinct vertex once, and both read the same
 * two lists. The static helpers build a mesh from an existing array through Extractor and
 * DataConverter.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.TriangleArray;

/**
 * Vertices are common to start with, and are compacted to make it possible to generate indexed geometry.
 */
public class Mesh {
  public MeshMeta meta;
  /**
   * Positions into compactedVertexes, in the order vertices were added; its size is the vertex
   * count of the flat array and the index count of the indexed one.
   */
  public List<Integer> indexes = new ArrayList<Integer>();
  public List<Vertex> compactedVertexes = new ArrayList<Vertex>();
  /**
   * Keyed by Vertex equality over its arrays, so a vertex must not be changed after add or later
   * equal vertices will not find its index.
   */
  public Map<Vertex, Integer> vertexIndexMap = new HashMap<Vertex, Integer>();

  public static GeometryArray toGeometryArray(GeometryArray ga) {
    Mesh m = new DataConverter(Extractor.extract(ga)).mesh;
    return m.createGeometryArray();
  }

  public static IndexedGeometryArray toIndexedGeometryArray(GeometryArray ga) {
    Mesh m = new DataConverter(Extractor.extract(ga)).mesh;
    return m.createIndexedGeometryArray();
  }

  public Mesh(MeshMeta meta) {
    this.meta = meta;
  }

  public GeometryArray createGeometryArray() {
    // strip the coordinate-index-only flag (0x200), which only applies to indexed geometry
    int formatNoIndexed = meta.vertexFormat & ~0x200;
    GeometryArray ga;
    if (meta.type == PrimitiveType.POINT) {
      ga = new PointArray(indexes.size(), formatNoIndexed, meta.texCoordSetCount, meta.texCoordSetMap);
    } else if (meta.type == PrimitiveType.LINE) {
      ga = new LineArray(indexes.size(), formatNoIndexed, meta.texCoordSetCount, meta.texCoordSetMap);
    } else {
      ga = new TriangleArray(indexes.size(), formatNoIndexed, meta.texCoordSetCount, meta.texCoordSetMap);
    }
    // The vertex count is indexes.size(), so a vertex shared by several primitives is written once
    // per use.
    applyToPrimitiveArray(ga);
    return ga;
  }

  private void applyToPrimitiveArray(GeometryArray ga) {
    for (int i = 0; i < indexes.size(); i++) {
      int ix = indexes.get(i);
      applyVertex(ga, i, compactedVertexes.get(ix));
    }
  }

  public IndexedGeometryArray createIndexedGeometryArray() {
    int format = meta.vertexFormat;
    IndexedGeometryArray iga;
    if (meta.type == PrimitiveType.POINT) {
      // The vertex count is the number of distinct vertices, and the index count is the number of
      // add calls.
      iga = new IndexedPointArray(compactedVertexes.size(), format, meta.texCoordSetCount, meta.texCoordSetMap, indexes.size());
    } else if (meta.type == PrimitiveType.LINE) {
      iga = new IndexedLineArray(compactedVertexes.size(), format, meta.texCoordSetCount, meta.texCoordSetMap, indexes.size());
    } else {
      iga = new IndexedTriangleArray(compactedVertexes.size(), format, meta.texCoordSetCount, meta.texCoordSetMap, indexes.size());
    }
    applyTo(iga);
    return iga;
  }

  /**
   * Only the coordinate index array is written; the other index arrays stay as the constructor
   * made them.
   */
  private void applyTo(IndexedGeometryArray iga) {
    // vertex attributes
    for (int i = 0; i < compactedVertexes.size(); i++) {
      applyVertex(iga, i, compactedVertexes.get(i));
    }
    // set indexes
    iga.setCoordinateIndices(0, ArrayUtils.toPrimitive(indexes.toArray(new Integer[indexes.size()])));
  }

  private static void applyVertex(GeometryArray ga, int i, Vertex v) {
    ga.setCoordinate(i, v.coord);
    if (v.normal != null)
      ga.setNormal(i, v.normal);
    if (v.color != null) {
      if (v.color.length == 0)
        System.err.println("vertex colors length is 0 ");
      ga.setColor(i, v.color);
    }
    if (v.texCoords != null) {
      for (int j = 0; j < v.texCoords.length; j++) {
        // j selects the texture coordinate set, and i is the vertex position.
        ga.setTextureCoordinate(j, i, v.texCoords[j]);
      }
    }
  }

  /**
   * Adds a vertex, reusing the index of an equal vertex already present.
   */
  public void add(Vertex vertex) {
    Integer index = vertexIndexMap.get(vertex);
    if (index == null) {
      // Example: adding A, B, A leaves compactedVertexes as [A, B] and indexes as [0, 1, 0].
      index = compactedVertexes.size();
      compactedVertexes.add(vertex);
      vertexIndexMap.put(vertex, index);
    }
    indexes.add(index);
  }

  public Mesh transform(Mat4 tf) {
    // The new mesh shares this meta. Re-adding each transformed vertex in index order compacts it
    // again, so vertices that become equal after the transform collapse to one index.
    Mesh m = new Mesh(meta);
    for (int ix : indexes) {
      m.add(compactedVertexes.get(ix).createTransformed(tf));
    }
    return m;
  }

  public static Mesh from(GeometryArray ga) {
    return new DataConverter(Extractor.extract(ga)).mesh;
  }

}
