/*
 * Reads a geometry array's format bits and texture set count. From these it derives the floats per
 * interleaved vertex and each attribute's offset in the order texture, color, normal, coordinates.
 * set uses them to split an interleaved array into per-attribute arrays on a GeometryInfo.
 */
package no.zenriro.hvrc.vreng.cutaway;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;

/**
 * Specifies the components of a vertex.
 *
 */
public class VertexFormat
{
  private final int format;
  private final int texCoordSetCount;
  private static final int TEXTURE_COORDINATE = 1120; // texture cooordinates, 2/3/4D
  private static final int COLOR = 12;

  public VertexFormat(GeometryArray original)
  {
    format = original.getVertexFormat();
    texCoordSetCount = original.getTexCoordSetCount();
  }

  /**
   * True only when every bit of part is set.
   */
  public boolean has(int part)
  {
    return ((format & part) == part);
  }
  
  /**
   * Normals plus coordinates with no color or textures give 3 + 3 = 6.
   */
  public int getComponentCount()
  {
    int count = getComponents(format & COLOR);
    int[] compTypes = {GeometryArray.COORDINATES, GeometryArray.NORMALS};
    for (int compType : compTypes)
    {
      if (has(compType))
      {
        count += getComponents(compType);
      }
    }
    if (texCoordSetCount > 0)
    {
      count += getTextureComponentCount();
    }
    return count;
  }
  
  public int getTextureComponentCount()
  {
    return (texCoordSetCount > 0) ? texCoordSetCount * getComponents(format & TEXTURE_COORDINATE) : 0;
  }
  
  /**
   * Offsets accumulate through the earlier attributes; with only normals and coordinates, normals
   * start at 0 and coordinates at 3.
   */
  public int getInterleavedOffset(int part)
  {
    int offset = 0;
    if ((part & TEXTURE_COORDINATE) != 0)
    {
      return offset;
    }
    offset += getTextureComponentCount();
    if ((part & COLOR) != 0)
    {
      return offset;
    }
    offset += getComponents(format & COLOR);
    if ((part & GeometryArray.NORMALS) != 0)
    {
      return offset;
    }
    offset += getComponents(format & GeometryArray.NORMALS);
    if ((part & GeometryArray.COORDINATES) != 0)
    {
      return offset;
    }
    
    System.err.println("getInterleavedOffset unknown type: " + part);
    return 0;
  }
  
  /**
   * Zero means the attribute is absent. Any other unmatched value is reported with a stack dump
   * and counts as 0.
   */
  public static int getComponents(int descType)
  {
    switch (descType)
    {
    case 0: return 0;
    case GeometryArray.COORDINATES: return 3;
    case GeometryArray.NORMALS: return 3; 
    case GeometryArray.COLOR_3: return 3;
    case GeometryArray.COLOR_4: return 4;
    case GeometryArray.TEXTURE_COORDINATE_2: return 2;
    case GeometryArray.TEXTURE_COORDINATE_3: return 3;
    case GeometryArray.TEXTURE_COORDINATE_4: return 4;
    }
    System.err.println("VertexFormat.getComponents unknown component type: " + descType);
    Thread.dumpStack();
    return 0;
  }
  
  /**
   * Color 4 is used over color 3, and only one 2D texture set is copied. Coordinates are always
   * set.
   */
  public void set(GeometryInfo gi, float[] interleaved)
  {
    if (has(GeometryArray.NORMALS))
    {
      gi.setNormals(extract(interleaved, getInterleavedOffset(GeometryArray.NORMALS), getComponentCount(), 3));
    }
    if (has(GeometryArray.COLOR_4))
    {
      gi.setColors4(extract(interleaved, getInterleavedOffset(GeometryArray.COLOR_4), getComponentCount(), 4));
    }
    else if (has(GeometryArray.COLOR_3))
    {
      gi.setColors3(extract(interleaved, getInterleavedOffset(GeometryArray.COLOR_3), getComponentCount(), 3));
    }
    if (has(GeometryArray.TEXTURE_COORDINATE_2))
    {
      gi.setTextureCoordinateParams(1, 2);
      gi.setTextureCoordinates(0, extract(interleaved, getInterleavedOffset(GeometryArray.TEXTURE_COORDINATE_2), getComponentCount(), 2));
    }
    gi.setCoordinates(extract(interleaved, getInterleavedOffset(GeometryArray.COORDINATES), getComponentCount(), 3));
  }

  /**
   * Copies tupleSize floats from each vertex at the given offset; with stride 6 and offset 3,
   * vertex i gives floats 6i+3 to 6i+5.
   */
  private float[] extract(float[] interleaved, int offset, int stride, int tupleSize)
  {
    System.out.println("extract " + offset + " " + stride + " " + tupleSize);
    int size = interleaved.length / stride;
    float[] extracted = new float[size * tupleSize];
    for (int i = 0; i < size; i++)
    {
      System.arraycopy(interleaved, i * stride + offset, extracted, i * tupleSize, tupleSize);
    }
    return extracted;
  }
  
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    s.append("VertexFormat (");
    
    s.append(getComponentCount());
    
    s.append(" / ");
 
    s.append(getTextureComponentCount());
    s.append(" hasNormal ");
    s.append(has(GeometryArray.NORMALS));
    s.append(" hasTexture ");
    s.append(has(TEXTURE_COORDINATE));
    s.append(" hasColor ");
    s.append(has(GeometryArray.COLOR_3));

    s.append(")");
    return s.toString();
  }
  
  public static void main(String[] args)
  {
    CutAwayModel.main(args);
  }
}
