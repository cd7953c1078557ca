/*
 * Collects two-point cut segments and chains them into Strips by matching endpoints within
 * EPSILON. It nests the strips by containment and triangulates each outer strip with its holes
 * through Contour. connect drains the edges deque, and createContours empties strips.
 */
package no.zenriro.hvrc.vreng.cutaway;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vred.tools.Polygon.Point;

import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Tuple3f;

public class EdgeSoup
{
  private static final float EPSILON = 0.000001f;
  Deque<Edge> edges = new ArrayDeque<Edge>();
  List<Strip> strips = new ArrayList<Strip>();
  private Vec3 normal = new Vec3();
  
  /**
   * Only two-point lists become edges; null is ignored, and other sizes are reported and dropped.
   */
  public void add(List<Point> edge)
  {
    if (edge == null)
    {
      return;
    }
    if ((edge.size() == 1) || (edge.size() > 2))
    {
      System.err.println("Weird edge size: " + edge.size() + " " + edge);
    }
    if (edge.size() == 2)
    {
      edges.add(new Edge(edge.get(0), edge.get(1)));
    }
  }

  public boolean isEmpty()
  {
    return edges.size() <= 0;
  }
  
  /**
   * Follows each chain from a popped edge, first by an edge starting at the last point, else by
   * one ending there, reversed. For example, A-B, C-B, C-D, D-A give the points A, B, C, D, A and
   * stop as a loop. A chain with no next edge stays open.
   */
  public List<GeometryInfo> connect(VertexFormat format, Tuple3f normal)
  {
    this.normal.set(normal);
    if (edges.size() <= 0)
    {
      return new ArrayList<GeometryInfo>();
    }
    int counter = 1;
    int initialCount = edges.size(); 
    while (edges.size() > 0)
    {
      Strip strip = new Strip(normal);
      strip.name = "Strip" + counter++;
      Edge first = edges.pop();
      Point lastPoint = first.p2;
      strip.points.add(first.p1);
      while (lastPoint != null)
      {
        strip.points.add(lastPoint);
        if (first.p1.epsilonEquals(lastPoint, EPSILON))
        {
          System.out.println("Found loop " + strip.size() + " / " + initialCount);
          break;
        }
        Edge nextEdge = pop(lastPoint, 0);
        if (nextEdge == null)
        {
          nextEdge = pop(lastPoint, 1);
          if (nextEdge != null)
          {
            nextEdge = new Edge(nextEdge.p2, nextEdge.p1);
          }
        }
        if (nextEdge != null)
        {
          lastPoint = nextEdge.get(1);
        }
        else
        {
          lastPoint = null;
          System.out.println("Did not find loop " + strip.size() + " / " + initialCount);
        }
      }
      
      // remove redundant points
      strip.removeRedundant();
      // Strips of two points or fewer after pruning are dropped.
      if (strip.size() > 2)
      {
        strips.add(strip);
      }
    }
    System.out.println("lineArrays found " + strips.size() + " " + strips.toString());
    for (Strip strip : strips)
    {
      System.out.println("   " + strip);
    }
    return triangulate(format);
  }
  
  /**
   * A linear scan that removes and returns the first edge whose chosen end matches p.
   */
  private Edge pop(Point p, int index)
  {
    for (Iterator<Edge> iterator = edges.iterator(); iterator.hasNext();)
    {
      Edge nextCandidate = iterator.next();
      if (p.epsilonEquals(nextCandidate.get(index), EPSILON))
      {
        iterator.remove();
        return nextCandidate;
      }
    }
    return null;
  }

  private List<GeometryInfo> triangulate(VertexFormat format)
  {
    List<GeometryInfo> triangles = new ArrayList<GeometryInfo>();
    for (Contour contour : createContours())
    {
      triangles.add(contour.createGeometryInfo(format, normal));
    }
    return triangles;
  }

  private List<Contour> createContours()
  {
    List<Contour> contours = new ArrayList<Contour>();
    // get enclosing strips
    for (Strip strip : strips)
    {
      strip.enclosing = strip.getClosestEnclosing(strips);
      if (strip.enclosing != null)
      {
        strip.enclosing.enclosed.add(strip);
      }
    }
    // remove all children from the strips List and place as holes in Contour
    while (!strips.isEmpty())
    {
      Strip root = strips.get(0).getRoot();
      strips.remove(root);
      Contour contour = new Contour();
      contours.add(contour);
      contour.holes.add(root);
      for (Strip hole : root.enclosed)
      {
        contour.holes.add(hole);
        strips.remove(hole);
        for (Strip hstrip : hole.enclosed)
        {
          hstrip.enclosing = null; 
        }
        hole.enclosed.clear();
      }
    }
    return contours;
  }

  public static float[] createInterleaved(List<Point> polys)
  {
    List<float[]> points = new ArrayList<float[]>();
    for (Point point : polys)
    {
      points.add(point.components);
    }
    float[] interleaved = ArrayUtils.concat(points.toArray(new float[0][]));
    return interleaved;
  }

  public static void main(String[] args)
  {
    CutAwayModel.main(args);
  }  
}
