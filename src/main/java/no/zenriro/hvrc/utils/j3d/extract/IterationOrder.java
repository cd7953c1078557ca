package no.zenriro.hvrc.utils.j3d.extract;

import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.TriangleStripArray;

/**
 * Iteration orders (lists of vertex indexes) that map strip, fan and quad geometry
 * onto plain lists of lines or triangles.
 */
public class IterationOrder {


  /**
   * isAssignableFrom lets subclasses match. Strip, fan and line-strip types use stripCount, while
   * quads and plain lists use validVertexCount. Any other class throws.
   */
  public static int[] getIterationOrder(Class cls, int[] stripCount, int validVertexCount) {

    // based on data, create an iteration order for each type

    if (IndexedTriangleStripArray.class.isAssignableFrom(cls) ||
            TriangleStripArray.class.isAssignableFrom(cls))
      return getTriStripToTrianglesIterationOrder(stripCount);
    else if (IndexedTriangleFanArray.class.isAssignableFrom(cls) ||
            TriangleFanArray.class.isAssignableFrom(cls))
      return getTriFanToTrianglesIterationOrder(stripCount);
    else if (IndexedLineStripArray.class.isAssignableFrom(cls) ||
            LineStripArray.class.isAssignableFrom(cls))
      return getLineStripToLinesIterationOrder(stripCount);
    else if (IndexedQuadArray.class.isAssignableFrom(cls) ||
            QuadArray.class.isAssignableFrom(cls))
      return getQuadToTrianglesIterationOrder(validVertexCount);
    else if (IndexedPointArray.class.isAssignableFrom(cls) ||
            PointArray.class.isAssignableFrom(cls) ||
            IndexedLineArray.class.isAssignableFrom(cls) ||
            LineArray.class.isAssignableFrom(cls) ||
            IndexedTriangleArray.class.isAssignableFrom(cls) ||
            TriangleArray.class.isAssignableFrom(cls))
      return createAscendingInts(0, validVertexCount);

    throw new IllegalArgumentException("Unsupported Geometry type " + cls.getSimpleName());
  }


  /**
   * Create an int[] with ascending values
   *
   * @param start  first value
   * @param length length of list
   */
  public static int[] createAscendingInts(int start, int length) {
    int[] stripList = new int[length];

    for (int vIndex = 0; vIndex < stripList.length; vIndex++)
      stripList[vIndex] = start + vIndex;
    return stripList;
  }


  /**
   * Mapping of a line strip onto separate lines:
   * 0,1,2,3 -> 0,1,1,2,2,3
   */
  public static int[] getLineStripToLinesIterationOrder(int[] stripCount) {

    // A strip of k vertices gives k - 1 segments; for example, strips {4,3} give 5 lines, or 10
    // entries.
    int nStrips = 0;
    for (int i = 0; i < stripCount.length; i++)
      nStrips += stripCount[i] - 1;

    int[] list = new int[nStrips * 2];

    int c = 0;
    int vBase = 0;
    for (int i = 0; i < stripCount.length; i++) {
      for (int j = 0; j < stripCount[i] - 1; j++) {
        list[c++] = vBase + j + 0;
        list[c++] = vBase + j + 1;
      }

      // vBase moves to the first vertex of the next strip, so strips are never joined.
      vBase += stripCount[i];
    }

    return list; // list of vertex-indexes
  }


  /**
   * Vertices beyond a multiple of 4 are dropped; for example, 10 vertices give 2 quads, or 12
   * entries.
   */
  public static int[] getQuadToTrianglesIterationOrder(int validVertexCount) {
    int nQuads = validVertexCount / 4;

    int[] list = new int[nQuads * 6];

    for (int i = 0; i < (validVertexCount / 4); i++) {
      list[i * 6 + 0] = i * 4;
      list[i * 6 + 1] = i * 4 + 1;
      list[i * 6 + 2] = i * 4 + 2;
      // Each quad is split along its 0-2 diagonal into (0,1,2) and (0,2,3), which keeps the quad's
      // winding.
      list[i * 6 + 3] = i * 4;
      list[i * 6 + 4] = i * 4 + 2;
      list[i * 6 + 5] = i * 4 + 3;
    }

    return list; // list of vertex-indexes
  }


  /**
   * Get int[] of vertex indexes used to rearrange input arrays for use with arrays built from list of triangles instead of strips
   */
  public static int[] getTriStripToTrianglesIterationOrder(int[] stripCount) {

    // A strip of k vertices gives k - 2 triangles.
    int nStrips = getTriangleCountFromTriangleStrips(stripCount);

    int[] list = new int[nStrips * 3];

    int c = 0;
    int vBase = 0;
    for (int i = 0; i < stripCount.length; i++) {
      for (int j = 0; j < stripCount[i] - 2; j++) {
        // Odd triangles swap their last two vertices to keep one winding; strip 0..4 gives
        // (0,1,2), (1,3,2), (2,3,4).
        if ((j & 0x1) == 0) {
          list[c++] = vBase + j + 0;
          list[c++] = vBase + j + 1;
          list[c++] = vBase + j + 2;
        }
        else {
          list[c++] = vBase + j + 0;
          list[c++] = vBase + j + 2;
          list[c++] = vBase + j + 1;
        }
      }

      vBase += stripCount[i];
    }

    return list; // list of vertex-indexes
  }


  /**
   * Get int[] of vertex indexes used to rearrange input arrays for use with arrays built from list of triangles instead of fans
   */
  public static int[] getTriFanToTrianglesIterationOrder(int[] stripCount) {

    int nStrips = getTriangleCountFromTriangleStrips(stripCount);

    int[] list = new int[nStrips * 3];

    int c = 0;
    int vBase = 0;
    for (int i = 0; i < stripCount.length; i++) {
      for (int j = 0; j < stripCount[i] - 2; j++) {
        // Every triangle in a fan shares the strip's first vertex; a fan of 5 gives (0,1,2),
        // (0,2,3), (0,3,4).
        list[c++] = vBase;
        list[c++] = vBase + j + 1;
        list[c++] = vBase + j + 2;
      }

      vBase += stripCount[i];
    }

    return list; // list of vertex-indexes
  }

  /**
   * This is used for both strips and fans, since each yields k - 2 triangles from k vertices.
   */
  static public int getTriangleCountFromTriangleStrips(int[] stripCount) {
    int nStrips = 0;
    for (int i = 0; i < stripCount.length; i++)
      nStrips += (stripCount[i] - 2);
    return nStrips;
  }
}
