/*
 * Turns triangle or quad geometry into line geometry that outlines each polygon's edges, and
 * returns any other geometry unchanged. It extracts the array's data into DataArrays, builds a
 * line Mesh vertex by vertex from the coordinate indices, and asks the Mesh for a new
 * GeometryArray.
 */
package no.zenriro.hvrc.utils.j3d.vrmlexport;

import no.zenriro.hvrc.utils.j3d.extract.DataArrays;
import no.zenriro.hvrc.utils.j3d.extract.DataConverter;
import no.zenriro.hvrc.utils.j3d.extract.Extractor;
import no.zenriro.hvrc.utils.j3d.extract.IterationOrder;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.j3d.extract.MeshMeta;
import no.zenriro.hvrc.utils.j3d.extract.PrimitiveType;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.QuadArray;

public class ToLines {

  public static GeometryArray toLines(final GeometryArray sourceGeom) {
    DataArrays das = Extractor.extract(sourceGeom);
    PrimitiveType type = PrimitiveType.from(sourceGeom);
    if (type == PrimitiveType.TRIANGLE) {
      Mesh mesh = populateMesh(das);
      return mesh.createGeometryArray();
    }
    else {
      return sourceGeom; // not made of triangles, so there is nothing to convert
    }
  }

  private static Mesh populateMesh(final DataArrays das) {
    // The line mesh keeps the source's texture coordinate sets and their mapping, so each emitted
    // vertex carries the same data as its source vertex.
    MeshMeta meta = new MeshMeta(PrimitiveType.LINE, das.getVertexFormat() | 0x200, das.texCoords.length, das.texCoordSetMap);
    Mesh mesh = new Mesh(meta);

    if (!IndexedGeometryArray.class.isAssignableFrom(das.type)) {
      // Non-indexed arrays get ascending coordinate indices, one per vertex (coordinates.length /
      // 3). This lets the loop below treat both kinds of array the same way.
      das.coordinateIndices = IterationOrder.createAscendingInts(0, das.coordinates.length / 3);
    }

    DataConverter.applyCoordinateIndicesToOtherIndices(das);

    // For triangle arrays, the order from IterationOrder is read in groups of three indices. For
    // quad arrays it is replaced by plain ascending indices read in groups of four.
    int[] iterationOrder = IterationOrder.getIterationOrder(das.type, das.stripCounts, das.coordinateIndices.length);
    int geomSize = 3;
    if (IndexedQuadArray.class.isAssignableFrom(das.type) || QuadArray.class.isAssignableFrom(das.type)) {
      geomSize = 4;
      iterationOrder = IterationOrder.createAscendingInts(0, das.coordinateIndices.length);
    }
    // emit every edge of each polygon as a line segment
    for (int geomStep = 0; geomStep < iterationOrder.length; geomStep += geomSize) {
      for (int i=0; i < geomSize; i++) {
        // The modulo wraps the last corner back to the first, so a triangle with corners a, b, c
        // emits six vertices forming a-b, b-c, c-a, and a quad emits eight.
        mesh.add(DataConverter.createVertexUsingIndexes(das, iterationOrder[geomStep+i]));
        mesh.add(DataConverter.createVertexUsingIndexes(das, iterationOrder[geomStep+(i+1) % geomSize]));
      }
    }
    return mesh;
  }
}
