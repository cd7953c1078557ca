/*
 * Converts a Java 3D GeometryArray into a DataArrays record of flat float arrays for coordinates,
 * normals, colors and texture coordinate sets, plus index arrays and per-strip counts where they
 * apply. extract is the only public entry point besides calculateWordsPerVertex. create dispatches
 * on the runtime type, and processGeometryArray then picks either the interleaved reader or the
 * separate-array reader. In the separate-array path, each attribute is read in one of three ways:
 * copied through the GeometryArray getters, sliced from a by-reference Java array, or read from an
 * NIO buffer. One valid vertex count, computed by calculateValidVertexCount, bounds every
 * attribute read, and the reads begin at the geometry's initial index, which is 0 for indexed
 * geometry. Byte colors are rescaled to floats in 0..1.
 */
package no.zenriro.hvrc.utils.j3d.extract;

import java.util.Arrays;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryStripArray;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedGeometryStripArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.IndexedTriangleStripArray;
import org.jogamp.java3d.J3DBuffer;
import org.jogamp.java3d.internal.BufferWrapper;
import org.jogamp.java3d.internal.ByteBufferWrapper;
import org.jogamp.java3d.internal.DoubleBufferWrapper;
import org.jogamp.java3d.internal.FloatBufferWrapper;
import org.jogamp.vecmath.Color3b;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Color4b;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.TexCoord3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Extract data arrays from GeometryArray
 */
public class Extractor {

  /**
   * Builds a fresh DataArrays tagged with the geometry's runtime class and fills it in place
   * through the create overloads.
   */
  public static DataArrays extract(GeometryArray geometry) {
    DataArrays data = new DataArrays(geometry.getClass());
    create(data, geometry);
    return data;
  }

  /**
   * GeometryStripArray is tested before IndexedGeometryArray. In Java 3D,
   * IndexedGeometryStripArray derives from IndexedGeometryArray, so indexed strips take the
   * indexed branch and plain strip arrays take the strip branch. Anything else, such as
   * TriangleArray or QuadArray, only has its vertex attributes read.
   */
  private static void create(DataArrays dataArrays, GeometryArray geometry) {
    if (geometry instanceof GeometryStripArray)
      create(dataArrays, (GeometryStripArray)geometry);
    else if (geometry instanceof IndexedGeometryArray)
      create(dataArrays, (IndexedGeometryArray)geometry);
    else
      // GeometryArray
      processGeometryArray(dataArrays, geometry);
  }

  /**
   * Attribute data is read first, then the per-strip vertex counts are stored unchanged; for
   * example, strips of 4 and 3 vertices give stripCounts {4, 3}.
   */
  private static void create(DataArrays dataArrays, GeometryStripArray geometryStripArray) {
    processGeometryArray(dataArrays, geometryStripArray);
    processStripArray(dataArrays, geometryStripArray);
  }

  private static void create(DataArrays dataArrays, IndexedGeometryArray indexedGeometryArray) {
    // Quads and triangles record no strip counts, so only the shared attribute and index steps
    // below run for them.
    if (indexedGeometryArray instanceof IndexedQuadArray || indexedGeometryArray instanceof IndexedTriangleArray) {
      // OK do nothing, arrays are already in correct format
    }
    else if (indexedGeometryArray instanceof IndexedTriangleFanArray) {
      // Fans and triangle strips record per-strip index counts, not vertex counts, because their
      // strips are laid out over the index array.
      processIndexStripArray(dataArrays, (IndexedTriangleFanArray)indexedGeometryArray);
    }
    else if (indexedGeometryArray instanceof IndexedTriangleStripArray) {

      processIndexStripArray(dataArrays, (IndexedTriangleStripArray)indexedGeometryArray);
    }

    // processGeometryArray must run before processIndexedArray. The texture steps inside it call
    // setTextureCoordinateParams before processIndexedArray writes dataArrays.texCoordIndices for
    // each set.
    processGeometryArray(dataArrays, indexedGeometryArray);
    processIndexedArray(dataArrays, indexedGeometryArray);
  }

  /**
   * The INTERLEAVED bit alone selects the reader, and both readers receive the same valid vertex
   * count, so each attribute is read for that many vertices.
   */
  private static void processGeometryArray(DataArrays dataArrays, GeometryArray geometryArray) {
    int vertexFormat = geometryArray.getVertexFormat();
    int nTexCoordSet = geometryArray.getTexCoordSetCount(); // Number of sets of texture coordinates

    int validVertexCount = calculateValidVertexCount(geometryArray);

    // Data source: INTERLEAVED
    if ((vertexFormat & GeometryArray.INTERLEAVED) != 0)
      processInterleaved(dataArrays, geometryArray, validVertexCount);
    else
      // NON-INTERLEAVED
      processNonInterleaved(dataArrays, geometryArray, validVertexCount);
  }

  /**
   * Calculates the total number of valid vertices in a GeometryArray.
   * <p>
   * Different geometry types have different ways of storing valid vertices:
   * - GeometryStripArray: Sum of valid vertices in each strip
   * - IndexedGeometryArray: Total vertex count
   * - GeometryArray (base type): Standard valid vertex count
   *
   * @param geometryArray The GeometryArray to count vertices from
   * @return Total count of valid vertices
   */
  private static int calculateValidVertexCount(GeometryArray geometryArray) {
    // Calculate/get number of valid vertex
    int validVertexCount;

    // Strip totals are summed; for example, strips {4, 3, 5} give 12. Indexed geometry uses its
    // full vertex count because its indices may address any vertex, so all vertices are read
    // starting from element 0.
    if (geometryArray instanceof GeometryStripArray gsa) {
      int[] stripVertexCount = new int[gsa.getNumStrips()];
      gsa.getStripVertexCounts(stripVertexCount);

      validVertexCount = 0;
      for (int i = 0; i < stripVertexCount.length; i++)
        validVertexCount += stripVertexCount[i];
    }
    else if (geometryArray instanceof IndexedGeometryArray)
      validVertexCount = geometryArray.getVertexCount();
    else // GeometryArray
      validVertexCount = geometryArray.getValidVertexCount();

    return validVertexCount;
  }

  private static void processNonInterleaved(DataArrays dataArrays, GeometryArray geometryArray, int validVertexCount) {
    int vertexFormat = geometryArray.getVertexFormat();
    int nTexCoordSet = geometryArray.getTexCoordSetCount(); // Number of sets of texture coordinates
    // Data source: BY_REFERENCE/BY_COPY

    boolean byReference = ((vertexFormat & GeometryArray.BY_REFERENCE) != 0);
    // contentRef only matters when byReference is set, where it switches from Java array
    // references to J3DBuffer references. Without BY_REFERENCE, data is copied out through the
    // ordinary getters.
    boolean contentRef = ((vertexFormat & GeometryArray.USE_NIO_BUFFER) != 0);

    // Coordinates are always read, and normals come back null when absent. Colors and texture
    // coordinates write into dataArrays only when their flags are present, otherwise leaving those
    // fields as DataArrays initialised them.
    dataArrays.coordinates = processNonInterleavedCoordinates(geometryArray, validVertexCount, byReference, contentRef);
    dataArrays.normals = processNonInterleavedNormals(geometryArray, vertexFormat, validVertexCount, byReference, contentRef);
    processNonInterleavedColors(dataArrays, geometryArray, vertexFormat, validVertexCount, byReference, contentRef);
    processNonInterleavedTexCoords(dataArrays, geometryArray, vertexFormat, nTexCoordSet, validVertexCount, byReference, contentRef);
  }

  private static void processNonInterleavedTexCoords(DataArrays dataArrays,
                                                     GeometryArray geometryArray,
                                                     int vertexFormat,
                                                     int nTexCoordSet,
                                                     int validVertexCount,
                                                     boolean byReference,
                                                     boolean contentRef) {
    // texCoordLen is the number of floats per coordinate in each set. It stays 0 when no texture
    // coordinate flag is set, and then nothing is written, not even the set map.
    int texCoordLen = 0;
    if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_4) != 0)
      texCoordLen = 4;
    else if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_3) != 0)
      texCoordLen = 3;
    else if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0)
      texCoordLen = 2;

    if (texCoordLen > 0) {
      dataArrays.setTextureCoordinateParams(nTexCoordSet, texCoordLen);
      for (int n = 0; n < nTexCoordSet; n++) {
        // The array starts zero-filled and sized for the valid vertices. It is kept as is when the
        // by-reference data is held in none of the forms checked below.
        float texFloats[] = new float[validVertexCount * texCoordLen];

        if (byReference) {
          // Indexed geometry reads from element 0 because its indices address the whole array.
          // Otherwise, the per-set initial texture coordinate index marks where the valid range
          // starts.
          int initialTexIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialTexCoordIndex(n);

          if (contentRef)
            texFloats = getFloatsFromBuffer(geometryArray.getTexCoordRefBuffer(n), initialTexIndex, validVertexCount, texCoordLen);
          else if (geometryArray.getTexCoordRef3f(n) != null) {
            TexCoord3f[] allVec3Tex = geometryArray.getTexCoordRef3f(n);

            // Only the valid range is sliced out before packing; for example, initial index 2 with
            // 5 valid vertices takes elements 2 through 6.
            texFloats = Vec3.toPackedFloats(Arrays.asList(Arrays.copyOfRange(allVec3Tex, initialTexIndex, initialTexIndex + validVertexCount)));
          }
          else if (geometryArray.getTexCoordRef2f(n) != null) {
            TexCoord2f[] allVec2Tex = geometryArray.getTexCoordRef2f(n);

            texFloats = Vec3.tuple2fToPackedFloats(Arrays.asList(Arrays.copyOfRange(allVec2Tex, initialTexIndex, initialTexIndex + validVertexCount)));
          }
          else if (geometryArray.getTexCoordRefFloat(n) != null) {
            float[] allFloatTex = geometryArray.getTexCoordRefFloat(n);
            // Flat float references hold texCoordLen floats per vertex, so the source offset is
            // scaled; for example, index 3 with 2D coordinates starts at float 6.
            System.arraycopy(allFloatTex, initialTexIndex * texCoordLen, texFloats, 0, validVertexCount * texCoordLen);
          }
        }
        else {
          int initialVertexIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialVertexIndex();
          // By-copy reading fills texFloats starting at the given vertex, and the array length
          // decides how many values are copied.
          geometryArray.getTextureCoordinates(n, initialVertexIndex, texFloats);
        }

        dataArrays.texCoords[n] = texFloats;
      }

      // The texture-unit-to-set map is copied alongside the sets, sized by the length the geometry
      // reports.
      int[] texCoordSetMap = new int[geometryArray.getTexCoordSetMapLength()];
      geometryArray.getTexCoordSetMap(texCoordSetMap);
      dataArrays.texCoordSetMap = texCoordSetMap;
    }
  }

  private static void processNonInterleavedColors(DataArrays dataArrays,
                                                  GeometryArray geometryArray,
                                                  int vertexFormat,
                                                  int validVertexCount,
                                                  boolean byReference,
                                                  boolean contentRef) {
    int colorDim = 0;
    // In Java 3D, COLOR_4 includes the COLOR_3 bit, so it is tested first and with an equality
    // mask. Testing COLOR_3 first would classify RGBA data as RGB.
    if ((vertexFormat & GeometryArray.COLOR_4) == GeometryArray.COLOR_4)
      colorDim = 4;
    else if ((vertexFormat & GeometryArray.COLOR_3) != 0)
      colorDim = 3;

    if (colorDim > 0) {
      float[] colors = new float[validVertexCount * colorDim];

      if (byReference) {
        int initialColorIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialColorIndex();

        if (contentRef) {
          J3DBuffer buffer = geometryArray.getColorRefBuffer();
          // 3: float buffer, 2: byte buffer
          switch (BufferWrapper.getBufferType(buffer)) {
            case 3:
              FloatBufferWrapper getColFBW = new FloatBufferWrapper(buffer);
              colors = getFloatsFromFloatBuffer(getColFBW, initialColorIndex, validVertexCount, colorDim);
              break;
            case 2:
              ByteBufferWrapper byteBW = new ByteBufferWrapper(buffer);

              byte[] colorByte = new byte[validVertexCount * colorDim];
              // Position is counted in elements, so the start is initialColorIndex * colorDim; for
              // example, index 2 of RGB data starts at byte 6.
              byteBW.position(initialColorIndex * colorDim);
              byteBW.get(colorByte, 0, validVertexCount * colorDim);
              colorBytesToFloats(colorByte, colors);
              break;
          }
        }
        else if (geometryArray.getColorRef3f() != null) {
          Color3f[] allVec3Colors = geometryArray.getColorRef3f();

          colors = Vec3.toPackedFloats(Arrays.asList(Arrays.copyOfRange(allVec3Colors, initialColorIndex, initialColorIndex + validVertexCount)));
        }
        else if (geometryArray.getColorRef4f() != null) {
          Color4f[] allVec4Colors = geometryArray.getColorRef4f();

          colors = Vec3.tuple4fToPackedFloats(Arrays.asList(Arrays.copyOfRange(allVec4Colors, initialColorIndex, initialColorIndex + validVertexCount)));
        }
        else if (geometryArray.getColorRefFloat() != null) {
          float[] allColors = geometryArray.getColorRefFloat();
          System.arraycopy(allColors, initialColorIndex * colorDim, colors, 0, validVertexCount * colorDim);
        }
        else if (geometryArray.getColorRefByte() != null) {
          byte[] allColors = geometryArray.getColorRefByte();
          // The byte slice covers exactly validVertexCount * colorDim bytes, matching the length
          // of colors, so colorBytesToFloats fills it completely.
          colorBytesToFloats(Arrays.copyOfRange(allColors, initialColorIndex * colorDim, (initialColorIndex + validVertexCount) * colorDim), colors);
        }
        else if (geometryArray.getColorRef3b() != null) {
          Color3b[] allColors = geometryArray.getColorRef3b();
          // Color3b and Color4b hold signed Java bytes. Masking with 0xFF restores the 0..255
          // range before scaling, so -1 becomes 255 and then 1.0f.
          for (int i = 0; i < validVertexCount; i++) {
            colors[i * 3 + 0] = (allColors[i + initialColorIndex].x & 0xFF) / 255f;
            colors[i * 3 + 1] = (allColors[i + initialColorIndex].y & 0xFF) / 255f;
            colors[i * 3 + 2] = (allColors[i + initialColorIndex].z & 0xFF) / 255f;
          }
        }
        else if (geometryArray.getColorRef4b() != null) {
          Color4b[] allColors = geometryArray.getColorRef4b();
          for (int i = 0; i < validVertexCount; i++) {
            colors[i * 4 + 0] = (allColors[i + initialColorIndex].x & 0xFF) / 255f;
            colors[i * 4 + 1] = (allColors[i + initialColorIndex].y & 0xFF) / 255f;
            colors[i * 4 + 2] = (allColors[i + initialColorIndex].z & 0xFF) / 255f;
            colors[i * 4 + 3] = (allColors[i + initialColorIndex].w & 0xFF) / 255f;
          }
        }
      }
      else {
        int initialVertexIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialVertexIndex();
        geometryArray.getColors(initialVertexIndex, colors);
      }

      // colorDim is stored with the colors so that 3-float and 4-float packing can be told apart.
      dataArrays.colors = colors;
      dataArrays.colorDim = colorDim;
    }
  }

  /**
   * Each byte is converted with unsigned scaling; for example, -128 becomes 128, which gives about
   * 0.502. colors must be at least as long as bytes.
   */
  private static void colorBytesToFloats(byte[] bytes, float[] colors) {
    for (int i = 0; i < bytes.length; i++) {
      colors[i] = (bytes[i] & 0xFF) / 255f;
    }
  }

  private static float[] processNonInterleavedNormals(GeometryArray geometryArray, 
                                                      int vertexFormat, 
                                                      int validVertexCount, 
                                                      boolean byReference, 
                                                      boolean contentRef) {
    // Normals always take 3 floats per vertex. The method returns null when the NORMALS flag is
    // absent, so a null result means no normals rather than an error.
    if ((vertexFormat & GeometryArray.NORMALS) != 0) {
      float[] normals = new float[validVertexCount * 3];
      if (byReference) {
        int initialNormalIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialNormalIndex();

        if (contentRef)
          normals = getFloatsFromBuffer(geometryArray.getNormalRefBuffer(), initialNormalIndex, validVertexCount, 3);
        else if (geometryArray.getNormalRef3f() != null) {
          Vector3f[] allNormals = geometryArray.getNormalRef3f();
          normals = Vec3.toPackedFloats(Arrays.asList(Arrays.copyOfRange(allNormals, initialNormalIndex, initialNormalIndex + validVertexCount)));
        }
        else if (geometryArray.getNormalRefFloat() != null) {
          float[] allNormals = geometryArray.getNormalRefFloat();
          System.arraycopy(allNormals, initialNormalIndex * 3, normals, 0, validVertexCount * 3);
        }
      }
      else {
        int initialVertexIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialVertexIndex();
        geometryArray.getNormals(initialVertexIndex, normals);
      }
      return normals;
    }
    return null;
  }

  /**
   * Unlike normals, coordinates have no format flag and are always read, at 3 floats per vertex.
   */
  private static float[] processNonInterleavedCoordinates(GeometryArray geometryArray, int validVertexCount, boolean byReference, boolean contentRef) {
    float[] coordinates = new float[validVertexCount * 3];
    if (byReference) {
      int initialCoordIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialCoordIndex();

      if (contentRef)
        coordinates = getFloatsFromBuffer(geometryArray.getCoordRefBuffer(), initialCoordIndex, validVertexCount, 3);
      else if (geometryArray.getCoordRef3f() != null) {
        Point3f[] allCoords = geometryArray.getCoordRef3f();
        coordinates = Vec3.toPackedFloats(Arrays.asList(Arrays.copyOfRange(allCoords, initialCoordIndex, initialCoordIndex + validVertexCount)));
      }
      else if (geometryArray.getCoordRef3d() != null) {
        Point3d[] allCoords = geometryArray.getCoordRef3d();
        coordinates = Vec3.tuple3dToPackedFloats(Arrays.asList(Arrays.copyOfRange(allCoords, initialCoordIndex, initialCoordIndex + validVertexCount)));
      }
      else if (geometryArray.getCoordRefFloat() != null) {
        float[] allCoords = geometryArray.getCoordRefFloat();
        System.arraycopy(allCoords, initialCoordIndex * 3, coordinates, 0, validVertexCount * 3);
      }
      else if (geometryArray.getCoordRefDouble() != null) {
        double[] allCoords = geometryArray.getCoordRefDouble();
        // The whole double reference array is converted to floats before the slice is copied, so
        // the cost grows with the full array, not only the valid range.
        System.arraycopy(ArrayUtils.toFloats(allCoords), initialCoordIndex * 3, coordinates, 0, validVertexCount * 3);
      }
    }
    else {
      int initialVertexIndex = geometryArray instanceof IndexedGeometryArray ? 0 : geometryArray.getInitialVertexIndex();
      geometryArray.getCoordinates(initialVertexIndex, coordinates);
    }
    return coordinates;
  }

  /**
   * Reads itemLen values per vertex for validVertexCount vertices, starting at vertex
   * initialTexIndex, whatever attribute the buffer holds. It returns null for buffer types other
   * than float and double.
   */
  private static float[] getFloatsFromBuffer(J3DBuffer j3DBuffer, int initialTexIndex, int validVertexCount, int itemLen) {
    float[] ret = null;
    // 3: float buffer, 4: double buffer
    switch (BufferWrapper.getBufferType(j3DBuffer)) {
      case 3:
        FloatBufferWrapper getNormFBW = new FloatBufferWrapper(j3DBuffer);
        ret = getFloatsFromFloatBuffer(getNormFBW, initialTexIndex, validVertexCount, itemLen);
        break;
      case 4:
        DoubleBufferWrapper getNormDBW = new DoubleBufferWrapper(j3DBuffer);
        ret = getFloatsFromDoubleBuffer(getNormDBW, initialTexIndex, validVertexCount, itemLen);
        break;
    }
    return ret;
  }

  private static float[] getFloatsFromDoubleBuffer(DoubleBufferWrapper getNormDBW, int initialTexIndex, int validVertexCount, int itemLen) {
    double[] normDouble = new double[validVertexCount * itemLen];
    // The position is counted in elements; for example, start vertex 4 with itemLen 3 begins at
    // double 12.
    getNormDBW.position(initialTexIndex * itemLen);
    getNormDBW.get(normDouble, 0, validVertexCount * itemLen);

    return ArrayUtils.toFloats(normDouble);
  }

  /**
   * Uses the same window arithmetic as the double variant but without conversion. The buffer must
   * hold at least (initial + valid) * itemLen floats.
   */
  private static float[] getFloatsFromFloatBuffer(FloatBufferWrapper getColFBW, int initialColorIndex, int validVertexCount, int itemLen) {
    float[] floats = new float[validVertexCount * itemLen];
    getColFBW.position(initialColorIndex * itemLen);
    getColFBW.get(floats, 0, validVertexCount * itemLen);
    return floats;
  }

  /**
   * Java 3D interleaved records store, per vertex, the texture coordinate sets, then color, then
   * normal, then position. The fields are taken in that order, with iv as the running float offset
   * inside one record.
   */
  private static void processInterleaved(DataArrays dataArrays, GeometryArray geometryArray, int validVertexCount) {
    int vertexFormat = geometryArray.getVertexFormat();
    int nTexCoordSet = geometryArray.getTexCoordSetCount(); // Number of sets of texture coordinates

    // Floats for one vertex (vertex+normal+color+texCoords)
    int wordsPerVertex = calculateWordsPerVertex(vertexFormat, nTexCoordSet);

    // Get info for index
    int initialVertexIndex = (geometryArray instanceof IndexedGeometryArray) ? 0 : geometryArray.getInitialVertexIndex();

    float[] interleavedVertices;
    // The NIO buffer is copied in full, from position 0 to its limit. The initial vertex offset is
    // applied afterwards, in each unpack start index.
    if ((vertexFormat & GeometryArray.USE_NIO_BUFFER) != 0) {
      J3DBuffer buffer = geometryArray.getInterleavedVertexBuffer();
      FloatBufferWrapper getInterFBW = new FloatBufferWrapper(buffer);
      interleavedVertices = new float[getInterFBW.limit()];
      getInterFBW.position(0);
      getInterFBW.get(interleavedVertices);
    }
    else
      interleavedVertices = geometryArray.getInterleavedVertices();

    {
      // iv counts floats from the start of a vertex record to the field currently being read.
      int iv = 0;

      if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0) {
        // processInterleavedTexCoords returns the offset just past all texture sets, which is
        // where color begins.
        iv = processInterleavedTexCoords(dataArrays, geometryArray, nTexCoordSet, validVertexCount, wordsPerVertex, initialVertexIndex, interleavedVertices, iv, 2);
      }
      else if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_3) != 0) {
        iv = processInterleavedTexCoords(dataArrays, geometryArray, nTexCoordSet, validVertexCount, wordsPerVertex, initialVertexIndex, interleavedVertices, iv, 3);
      }
      else if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_4) != 0) {
        iv = processInterleavedTexCoords(dataArrays, geometryArray, nTexCoordSet, validVertexCount, wordsPerVertex, initialVertexIndex, interleavedVertices, iv, 4);
      }

      if ((vertexFormat & GeometryArray.COLOR_4) == GeometryArray.COLOR_4) {
        // The start is the field offset plus the record offset of the initial vertex; for example,
        // iv 4 with wordsPerVertex 14 and initial vertex 5 gives 74. The stride between vertices
        // is wordsPerVertex.
        dataArrays.colors = ArrayUtils.unpack(interleavedVertices, iv + wordsPerVertex * initialVertexIndex, 4, wordsPerVertex, validVertexCount);
        dataArrays.colorDim = 4;
        iv += 4;
      }
      else if ((vertexFormat & GeometryArray.COLOR_3) != 0) {
        dataArrays.colors = ArrayUtils.unpack(interleavedVertices, iv + wordsPerVertex * initialVertexIndex, 3, wordsPerVertex, validVertexCount);
        dataArrays.colorDim = 3;
        iv += 3;
      }

      if ((vertexFormat & GeometryArray.NORMALS) != 0) {
        dataArrays.normals = ArrayUtils.unpack(interleavedVertices, iv + wordsPerVertex * initialVertexIndex, 3, wordsPerVertex, validVertexCount);
        iv += 3;
      }

      // Position is last in each record, so once all optional fields are consumed, iv equals
      // wordsPerVertex - 3.
      dataArrays.coordinates = ArrayUtils.unpack(interleavedVertices, iv + wordsPerVertex * initialVertexIndex, 3, wordsPerVertex, validVertexCount);
    }
  }

  /**
   * Gives the record width in floats: 3 for position, plus 3 for normals, 4 or 3 for color, and 2,
   * 3 or 4 per texture set. For example, normals with COLOR_4 and two 2D sets give 3 + 3 + 4 + 4 =
   * 14. It must agree with the field order used in processInterleaved.
   */
  public static int calculateWordsPerVertex(int vertexFormat, int nTexCoordSet) {
    int wordsPerVertex = 3;
    if ((vertexFormat & GeometryArray.NORMALS) != 0)
      wordsPerVertex += 3;
    if ((vertexFormat & GeometryArray.COLOR_4) == GeometryArray.COLOR_4)
      wordsPerVertex += 4;
    else if ((vertexFormat & GeometryArray.COLOR_3) != 0)
      wordsPerVertex += 3;
    if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0)
      wordsPerVertex += 2 * nTexCoordSet;
    else if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_3) != 0)
      wordsPerVertex += 3 * nTexCoordSet;
    else if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_4) != 0)
      wordsPerVertex += 4 * nTexCoordSet;
    return wordsPerVertex;
  }

  private static int processInterleavedTexCoords(DataArrays dataArrays,
                                                 GeometryArray geometryArray,
                                                 int nTexCoordSet,
                                                 int validVertexCount,
                                                 int wordsPerVertex,
                                                 int initialVertexIndex,
                                                 float[] interleavedVertices,
                                                 int iv,
                                                 int len) {
    // The set count and width are registered before texCoords is indexed by set.
    dataArrays.setTextureCoordinateParams(nTexCoordSet, len);

    int[] texCoordSetMap = new int[geometryArray.getTexCoordSetMapLength()];
    geometryArray.getTexCoordSetMap(texCoordSetMap);
    dataArrays.texCoordSetMap = texCoordSetMap;

    // Sets lie side by side within each record, len floats apart. For example, two 2D sets sit at
    // offsets 0 and 2, and the method returns 4.
    for (int n = 0; n < nTexCoordSet; n++) {
      dataArrays.texCoords[n] = ArrayUtils.unpack(interleavedVertices, iv + wordsPerVertex * initialVertexIndex, len, wordsPerVertex, validVertexCount);
      iv += len;
    }
    return iv;
  }

  /**
   * The index readers below start at the initial index index and read validIndexCount entries.
   */
  private static void processIndexedArray(DataArrays dataArrays, IndexedGeometryArray geometryArray) {
    // Get info for index
    int initialIndexIndex = geometryArray.getInitialIndexIndex();
    int vertexFormat = geometryArray.getVertexFormat();
    int nTexCoordSet = geometryArray.getTexCoordSetCount(); // Number of sets of texture coordinates

    // Calculate/get number of valid index
    int validIndexCount;

    // For indexed strips, the count is the sum of per-strip index counts; for example, {3, 5}
    // gives 8 indices.
    if (geometryArray instanceof IndexedGeometryStripArray igsa) {
      int[] stripIndexCount = new int[igsa.getNumStrips()];
      igsa.getStripIndexCounts(stripIndexCount);

      validIndexCount = 0;
      for (int i = 0; i < stripIndexCount.length; i++)
        validIndexCount += stripIndexCount[i];
    }
    else
      validIndexCount = geometryArray.getValidIndexCount();


    // loading index
    int[] indices = new int[validIndexCount];

    // Coordinate indices are always loaded, while the other index arrays are filled only when the
    // matching attribute flag is set.
    geometryArray.getCoordinateIndices(initialIndexIndex, indices);
    dataArrays.coordinateIndices = indices;

    // check if indices are identical
    if ((vertexFormat & GeometryArray.USE_COORD_INDEX_ONLY) != 0) {
      // With USE_COORD_INDEX_ONLY, the same int[] instance is stored for every attribute, so
      // changing one index array in DataArrays changes all of them.
      if ((vertexFormat & GeometryArray.NORMALS) != 0)
          dataArrays.normalIndices = indices;

      // Checking either bit is enough here, since COLOR_4 contains the COLOR_3 bit.
      if (((vertexFormat & GeometryArray.COLOR_3) != 0) || (vertexFormat & GeometryArray.COLOR_4) != 0)
          dataArrays.colorIndices = indices;

      if (((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0) || ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_3) != 0) || ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_4) != 0)) {
        for (int n = 0; n < nTexCoordSet; n++)
          dataArrays.texCoordIndices[n] = indices;
      }
    }
    else { // loading other indices
      if ((vertexFormat & GeometryArray.NORMALS) != 0) {
        int[] normalIndices = new int[validIndexCount];
        geometryArray.getNormalIndices(initialIndexIndex, normalIndices);
        dataArrays.normalIndices = normalIndices;
      }

      if (((vertexFormat & GeometryArray.COLOR_3) != 0) || (vertexFormat & GeometryArray.COLOR_4) != 0) {
        int[] colorIndices = new int[validIndexCount];
        geometryArray.getColorIndices(initialIndexIndex, colorIndices);
        dataArrays.colorIndices = colorIndices;
      }

      if (((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0) || ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_3) != 0) || ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_4) != 0)) {
        // Each set gets its own index array, read from the same starting index as the coordinates.
        for (int n = 0; n < nTexCoordSet; n++) {
          int[] texCoordIndices = new int[validIndexCount];
          geometryArray.getTextureCoordinateIndices(n, initialIndexIndex, texCoordIndices);
          dataArrays.texCoordIndices[n] = texCoordIndices;
        }
      }
    }
  }

  /**
   * Non-indexed strips keep per-strip vertex counts, in the per-strip form that IterationOrder's
   * strip methods take.
   */
  private static void processStripArray(DataArrays dataArrays, GeometryStripArray geometryStripArray) {
    int[] stripVertexCount = new int[geometryStripArray.getNumStrips()];
    geometryStripArray.getStripVertexCounts(stripVertexCount);

    dataArrays.stripCounts = stripVertexCount;
  }

  /**
   * Indexed strips keep per-strip index counts; for example, two strips of four indices give {4,
   * 4}.
   */
  private static void processIndexStripArray(DataArrays dataArrays, IndexedGeometryStripArray geometryStripArray) {
    int[] stripIndexCount = new int[geometryStripArray.getNumStrips()];
    geometryStripArray.getStripIndexCounts(stripIndexCount);
    dataArrays.stripCounts = stripIndexCount;
  }
}
