/*
 * Turns Java 3D geometry arrays into non-indexed TriangleArrays with interleaved vertex data.
 * Triangle fans take their own path: fanToArray reads the vertex count of each fan, addStrip turns
 * each fan into index triples into one shared vertex list, and that indexed array is then
 * unindexified. Other geometry arrays go straight through GeometryInfo. Only the non-fan path sets
 * ALLOW_REF_DATA_WRITE here.
 */
package no.zenriro.hvrc.vreng.cutaway;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;

/**
 * Converts geometry arrays to triangle arrays.
 *
 */
public class GeometryConverter
{
  /**
   * Returns null for non-arrays, on IllegalArgumentException, or when no TriangleArray results;
   * callers must check.
   */
  public static TriangleArray toTriangleArray(Geometry original)
  {
    if (!(original instanceof GeometryArray))
    {
      System.err.println("CutAway unsupported geometry " + original);
      return null;
    }

    TriangleArray triangleArray = null;
    try
    {
      if (original instanceof TriangleFanArray)
      {
        triangleArray = fanToArray((TriangleFanArray)original);
      }
      else
      {
        GeometryInfo gi = new GeometryInfo((GeometryArray)original);
        // Interleaved output is needed because clipping reads getInterleavedVertices.
        GeometryArray geometryArray = gi.getGeometryArray(true, true, false);
        if (geometryArray instanceof TriangleArray)
        {
          triangleArray = (TriangleArray)geometryArray;
          triangleArray.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
        }
        else
        {
          System.err.println("CutAway failed to create TriangleArray " +geometryArray);
        }
      }
    }
    catch (IllegalArgumentException e)
    {
       // The exception is only printed, so the method falls through and returns null if the
       // conversion threw before triangleArray was assigned.
       e.printStackTrace();
    }
    return triangleArray;
  }

  /**
   * Splits each fan into index triples, then unindexifies into a plain TriangleArray.
   */
  private static TriangleArray fanToArray(TriangleFanArray tfan)
  {
    GeometryInfo gi = new GeometryInfo(tfan);
    TriangleFanArray geometryArray = (TriangleFanArray) gi.getGeometryArray(false, true, false);
    int numStrips = geometryArray.getNumStrips();
    int[] stripCounts = new int[numStrips];
    geometryArray.getStripVertexCounts(stripCounts);

    List<Integer> coordinateIndices = new ArrayList<Integer>();
    // Fans lie back to back in the vertex list, so each fan starts where the previous one ended;
    // for example, counts 4 and 5 start at 0 and 4.
    int index = 0; 
    for (int count : stripCounts)
    {
      addStrip(coordinateIndices, index, count);
      index += count;
    }

    int[] coords = ArrayUtils.toPrimitive(coordinateIndices.toArray(new Integer[0]));
    int texCoordSetCount = geometryArray.getTexCoordSetCount();
    int[] texCoordSetMap = new int[texCoordSetCount];
    geometryArray.getTexCoordSetMap(texCoordSetMap);
    // With USE_COORD_INDEX_ONLY, the coordinate indices also select normals, colours and texture
    // coordinates, so setting only coordinate indices is enough. There are three indices per
    // triangle.
    IndexedTriangleArray ita = new IndexedTriangleArray(geometryArray.getVertexCount(), geometryArray.getVertexFormat() | GeometryArray.USE_COORD_INDEX_ONLY, texCoordSetCount, texCoordSetMap, coords.length);
    ita.setCoordinateIndices(0, coords);
    ita.setInterleavedVertices(geometryArray.getInterleavedVertices());
    GeometryInfo gi2 = new GeometryInfo(ita);
    // After unindexify, each triangle owns its three vertices, so a fan centre shared by several
    // triangles is copied once for each of them.
    gi2.unindexify();
    return (TriangleArray)gi2.getGeometryArray(true, true, false);
  }

  /**
   * A fan of count vertices gives count-2 triangles sharing startIndex. For example, 5 vertices
   * from 10 give (10,11,12), (10,12,13), (10,13,14). Counts below 3 add nothing.
   */
  private static void addStrip(List<Integer> coordinateIndices, int startIndex, int count)
  {
    for (int i = 1; i < count - 1; i++)
    {
      coordinateIndices.add(Integer.valueOf(startIndex));
      coordinateIndices.add(Integer.valueOf(startIndex + i));
      coordinateIndices.add(Integer.valueOf(startIndex + i + 1));
    }
  }
}
