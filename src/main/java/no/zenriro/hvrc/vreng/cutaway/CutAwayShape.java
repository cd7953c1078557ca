/*
 * Replaces a Shape3D in its parent Group with a new shape whose triangles are clipped against a
 * convex volume of planes. The constructor converts each geometry array into a TriangleArray kept
 * as a key of geomMap. Each clip call moves the volume into the parent's frame and splits the
 * triangles plane by plane. It then writes the part outside the volume, or with keep the part
 * inside, into a TriangleArray stored as that key's value and shown in the new shape. With
 * fillCut, polygons built by EdgeSoup from the cut edges close the opening.
 */
package no.zenriro.hvrc.vreng.cutaway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.extract.Mesh;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vred.tools.Polygon;
import no.zenriro.hvrc.vred.tools.Polygon.ClipInTwo;
import no.zenriro.hvrc.vred.tools.Polygon.Point;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;

/**
 * Cuts away an arbitrary shape
 *
 */
public class CutAwayShape
{
  private final Shape3D originalShape;
  private final Group parent;
  private final Shape3D newShape = new Shape3D();
  /**
   * The value is the latest clipped result for each converted key, and stays null until a clip
   * first produces geometry for it.
   */
  private final Map<TriangleArray, TriangleArray> geomMap = new HashMap<TriangleArray, TriangleArray>();
  /**
   * Holds a transformed copy of the last volume passed to clip, which clip sets before any helper
   * reads it.
   */
  private ConvexVolume transformedVolume;
  
  public CutAwayShape(Shape3D shape)
  {
    originalShape = shape;
    // Only GeometryArray parts that convert become keys; the others are reported and left out.
    convertGeometries();
    newShape.setAppearance(originalShape.getAppearance());
    newShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    // The parent is read before the original is removed, and it must be a Group for this cast.
    parent = (Group) originalShape.getParent();
    parent.removeChild(originalShape);
    parent.addChild(newShape);
  }
  
  /**
   * Turns off face culling so back faces are drawn too, and creates polygon attributes if there
   * are none. A live or compiled attribute object can only be changed if it allows cull face
   * writes; otherwise an error is printed.
   */
  public static void setCullNone(Shape3D shape)
  {
    Appearance appearance = shape.getAppearance();
    PolygonAttributes pa = appearance.getPolygonAttributes();
    if (pa == null)
    {
      pa = new PolygonAttributes();
      appearance.setPolygonAttributes(pa);
    }
    if ((pa.isLive() || pa.isCompiled()) && !pa.getCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE))
    {
      System.err.println("CuAwayShape failed to set culling");
    }
    else
    {
      pa.setCullFace(PolygonAttributes.CULL_NONE);
    }
  }
  
  private void convertGeometries()
  {
    for (int i = 0; i < originalShape.numGeometries(); i++)
    {
      Geometry geom = originalShape.getGeometry(i);
      if (geom instanceof GeometryArray)
      {
        TriangleArray converted = GeometryConverter.toTriangleArray(Mesh.toGeometryArray((GeometryArray)geom));
        if (converted instanceof TriangleArray)
        {
          geomMap.put(converted, null);
        }
        else
        {
          System.err.println("  bbb convertion failed from " + geom + " result: " + converted);
        }
      }
      else
      {
        System.err.println("  bbb convertion failed from " + geom);
      }
    }
  }
  
  /**
   * Create geometries in the shape that the remaining part is after the clip
   * @param originalVolume world space
   * @param fillCut set front triangles on cut surface
   * @param keep discard the cut because only saving part of the model
   */
  public void clip(ConvexVolume originalVolume, Mat4 approximateLoaderTransform, boolean fillCut, boolean keep)
  {
    transformedVolume = transformVolume(originalVolume, approximateLoaderTransform, SGUtils.getWorldTransform(parent));
    // Putting a new value for an existing key leaves the key set unchanged, so the map can be
    // updated during this loop.
    for (TriangleArray original : geomMap.keySet())
    {
      TriangleArray clipped = geomMap.get(original);
      if (original instanceof TriangleArray)
      {
        TriangleArray triangleArray = clipArray(original, clipped, fillCut, keep);
        // An array refilled in place is already in the shape, so only a new one replaces the old.
        if (triangleArray != clipped)
        {
          newShape.removeGeometry(clipped);
          newShape.addGeometry(triangleArray);
          geomMap.put(original, triangleArray);
        }
      }
    }
  }

  /**
   * Builds the inverse of the loader transform times the parent world transform. That product is
   * inverted and applied to a new Plane built from each input plane.
   */
  private ConvexVolume transformVolume(ConvexVolume originalVolume, Mat4 invLoaderTransform, Mat4 worldTransform)
  {
    Mat4 m = new Mat4(invLoaderTransform);
    m.invert_();
    m.mul_(worldTransform);
    worldTransform = new Mat4(m);
    worldTransform.invert_();
    ConvexVolume convexVolume = new ConvexVolume();
    for (Plane p : originalVolume.planes)
    {
      Plane plane = new Plane(p);
      plane.transform(worldTransform);
      convexVolume.planes.add(plane);
    }
    return convexVolume;
  }

  private TriangleArray clipArray(TriangleArray original, TriangleArray clipped, boolean fillCut, boolean keep)
  {
    int vertexFormat = original.getVertexFormat();
    // This is the number of floats per vertex: 12 vertices stored in 72 floats give 6.
    int componentCount = original.getInterleavedVertices().length / original.getVertexCount();
    List<Polygon> polygons = toPolygons(original);
    List<Polygon> remaining = new ArrayList<Polygon>();
    VertexFormat vf = new VertexFormat(original);
    if (vf.getComponentCount() != componentCount)
    {
      System.err.println("CutAwayShape failed to create a correct VertexFormat. " + vf.getComponentCount() + " " + componentCount + " " + vertexFormat + " " + original.getTexCoordSetCount());
    }
    if (keep)
    {
      clipKeepInside(new VertexFormat(original), polygons, remaining, fillCut);
    }
    else
    {
      clip(new VertexFormat(original), polygons, remaining, fillCut);
    }
    // With keep the output is what lies behind every plane. Otherwise it is the pieces in front of
    // some plane, plus any caps.
    float[] interleaved = CutAwayShape.createInterleaved(keep? polygons : remaining);
    // A TriangleArray's vertex count is fixed, so a new one is made only when none exists or the
    // result has more vertices.
    if ((clipped == null) || interleaved.length / componentCount > clipped.getVertexCount())
    {
      int vertexCount = interleaved.length / componentCount;
      if (vertexCount <= 0)
      {
        System.err.println("clipArray: no vertices " + original.getClass());
        return null;
      }
      clipped = null;
      clipped = new TriangleArray(vertexCount, vertexFormat);
      clipped.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
      clipped.setInterleavedVertices(interleaved);
    }
    else
    {
      // A smaller result is padded with zeros up to the old count. For example, 36 vertices in a
      // 48-vertex array leave 12 all-zero vertices, which form four degenerate triangles.
      float[] ivOriginalSize = new float[clipped.getVertexCount() * componentCount];
      System.arraycopy(interleaved, 0, ivOriginalSize, 0, interleaved.length);
      clipped.setInterleavedVertices(ivOriginalSize);
    }
    return clipped;
  }

  /**
   * Each three consecutive vertices of stride floats become one triangle; the length is taken to
   * be a multiple of three strides.
   */
  private List<Polygon> createPolys(float[] in, int stride)
  {
    List<Polygon> polys = new ArrayList<Polygon>();
    for (int i = 0; i < in.length;)
    {
      Polygon p = new Polygon();
      p.points.add(new Point(Arrays.copyOfRange(in, i, i += stride)));
      p.points.add(new Point(Arrays.copyOfRange(in, i, i += stride)));
      p.points.add(new Point(Arrays.copyOfRange(in, i, i += stride)));
      polys.add(p);
    }
    return polys;
  }
  
  /**
   * Each plane splits the polygons still inside. Pieces in front go to remaining for good, and
   * pieces behind go on to the next plane. After the last plane, polys holds the part behind every
   * plane; each plane collects its cut edges in a fresh EdgeSoup.
   */
  private void clip(VertexFormat format, List<Polygon> polys, List<Polygon> remaining, boolean fillCut)
  {
    List<Polygon> reClip = new ArrayList<Polygon>(polys);

    for (Plane plane : transformedVolume.planes)
    {
      polys.clear();
      EdgeSoup edgeSoup = new EdgeSoup();
      for (Polygon poly : reClip)
      {
        ClipInTwo result = poly.clipInTwo(plane);
        if (result.infront != null)
        {
          remaining.add(result.infront);
        }
        if (result.behind != null)
        {
          polys.add(result.behind);
        }
        edgeSoup.add(result.edge);
      }
      reClip = new ArrayList<Polygon>(polys);
      if (fillCut)
      {
        addConnectedEdgeSoupToOutside(format, remaining, plane, edgeSoup);
      }
    }
  }
  
  private void clipKeepInside(VertexFormat format, List<Polygon> polys, List<Polygon> remaining, boolean fillCut)
  {
    List<Polygon> reClip = new ArrayList<Polygon>();
    for (Plane plane : transformedVolume.planes)
    {
      for (Polygon poly : polys)
      {
        ClipInTwo result = poly.clipInTwo(plane);
        if (result.behind != null)
        {
          reClip.add(result.behind);
        }
      }
      polys.clear();
      polys.addAll(reClip);
      reClip = new ArrayList<Polygon>();
    }
  }

  /**
   * Chains this plane's cut edges into filled polygons facing along its normal. Each is trimmed
   * against every other plane, and what survives is added to remaining.
   */
  private void addConnectedEdgeSoupToOutside(VertexFormat format, List<Polygon> remaining, Plane plane, EdgeSoup edgeSoup)
  {
    if (!edgeSoup.isEmpty())
    {
      List<GeometryInfo> generatedPolys = edgeSoup.connect(format, plane.normal);
      for (GeometryInfo gi : generatedPolys)
      {
        // keep only internal part of cut plane
        for (Polygon poly : toPolygons(gi, plane.normal))
        {
          for (Plane plane2 : transformedVolume.planes)
          {
            if ((poly != null) && (plane2 != plane))
            {
              ClipInTwo clipInTwo = poly.clipInTwo(plane2);
              poly = clipInTwo.behind;
            }
          }
          if (poly != null)
          {
            remaining.add(poly);
          }
        }
      }
    }
  }
  
  private List<Polygon> toPolygons(GeometryInfo gi, Vec3 normal)
  {
    // Reversing the point order flips the winding of any polygon whose normal points against the
    // plane normal.
    List<Polygon> polygons = toPolygons(gi.getGeometryArray(true, true, false));
    for (Polygon p : polygons)
    {
      Vec3 normal2 = p.calculateNormal();
      float dot = normal2.dot(normal);
      if (dot < 0)
      {
        Collections.reverse(p.points);
      }
    }
    return polygons;
  }

  private List<Polygon> toPolygons(GeometryArray original)
  {
    float[] ivOriginal = original.getInterleavedVertices();
    int componentCount = ivOriginal.length / original.getVertexCount();
    List<Polygon> polys = createPolys(ivOriginal, componentCount);
    return polys;
  }

  /**
   * Fans each polygon from its first point, so n points give n - 2 triangles: a pentagon yields 3
   * triangles and 9 vertices. Polygons with fewer than three points add nothing.
   */
  public static float[] createInterleaved(List<Polygon> polys)
  {
    List<float[]> points = new ArrayList<float[]>();
    for (Polygon poly : polys)
    {
      for (int i = 1; i < poly.points.size() - 1; i++)
      {
        points.add(poly.points.get(0).components);
        points.add(poly.points.get(i).components);
        points.add(poly.points.get(i + 1).components);
      }
    }
    float[] interleaved = ArrayUtils.concat(points.toArray(new float[0][]));
    return interleaved;
  }
  
  public static void main(String[] args)
  {
    CutAwayModel.main(args);
  }
}
