/*
 * A polyline of cut points lying in one plane, linked to the strip around it and the strips inside
 * it. Containment is found by casting a ray from this strip's first point in a 2D projection that
 * drops the largest normal component.
 */
package no.zenriro.hvrc.vreng.cutaway;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.Polygon.Point;

import org.jogamp.vecmath.Tuple3f;

/**
 * A line strip which may have one parent strip and strips enclosed within it.
 */
public class Strip
{
  private final Vec3 normal = new Vec3();
  public List<Point> points = new ArrayList<Point>();
  public List<Strip> enclosed = new ArrayList<Strip>();
  public Strip enclosing = null;
  public String name = "Strip";
  
  public Strip(Tuple3f normal)
  {
    this.normal.set(normal);
  }
  
  /**
   * A middle point is dropped when |d12 + d23 - d13| is zero: for (0,0,0), (1,0,0), (2,0,0) this
   * gives 1 + 1 - 2 = 0. The index stays put, so the new triple is also tested.
   */
  public void removeRedundant()
  {
    for (int i = 0; i < points.size() - 2;)
    {
      Vec3 p1 = points.get(i).coord;
      Vec3 p2 = points.get(i + 1).coord;
      Vec3 p3 = points.get(i + 2).coord;
      float diff = Math.abs(p1.distance(p2) + p2.distance(p3) - p1.distance(p3));
      if (diff <= 0)
      {
        points.remove(i + 1);
      }
      else
      {
        i++;
      }
    }
  }
  
  public int size()
  {
    return points.size();
  }
  
  /**
   * Returns the strip containing this one's first point whose boundary is crossed nearest along
   * the ray, or null if none contains it.
   */
  public Strip getClosestEnclosing(List<Strip> polys)
  {
    DistanceResult dist = null;
    for (Strip poly : polys)
    {
      if (poly != this)
      {
        DistanceResult distanceResult = getDistance(poly);
        if (distanceResult.isCloserThan(dist))
        {
          dist = distanceResult;
        }
      }
    }
    return dist != null ? dist.poly : null;
  }
  
  private DistanceResult getDistance(Strip enclosing)
  {
    Vec3 pos = points.get(0).coord;
    float distance = Float.MAX_VALUE;
    int intersectCount = 0;
    
    int coord2 = 0;
    // With normal (0,0,1), coord2 stays 0 and coord3 becomes 1, so x and y are kept.
    int coord3 = 2;
    Vec3 absNormal = new Vec3(normal).absolute_();
    // project onto the plane that drops the largest normal component
    if (absNormal.x > absNormal.y)
    {
      if (absNormal.z > absNormal.x)
      {
        coord3 = 1;
      }
      else
      {
        coord2 = 1;
      }
    }
    else
    {
      if (absNormal.z > absNormal.y)
      {
        coord3 = 1;
      }
    }
    
    int count = 0;//edge intersections
    float[] floatPos = pos.toFloats();
    for (int i = 0; i < enclosing.points.size(); i++)
    {
      float[] p1 = enclosing.points.get(i).coord.toFloats();
      float[] p2 = enclosing.points.get((i + 1) % enclosing.points.size()).coord.toFloats();
      if (p1[coord3] > p2[coord3])
      {
        // switch p1, p2
        float[] temp = p1;
        p1 = p2;
        p2 = temp;
      }
      
      // The half-open range counts a shared vertex once and skips edges flat in coord3. Only
      // crossings at greater coord2 count, and an odd total means inside.
      if ((floatPos[coord3] >= p1[coord3]) && (floatPos[coord3] < p2[coord3]))
      {
        count++;
        float dx = (floatPos[coord3] - p1[coord3]) / (p2[coord3] - p1[coord3]) * (p2[coord2] - p1[coord2]);
        float xinters = p1[coord2] + dx;
        if (floatPos[coord2] < xinters)
        {
          intersectCount++;
          distance = Math.min(distance, xinters - floatPos[coord2]);
        }
      }
    }
    return new DistanceResult(enclosing, (intersectCount % 2) == 1, distance);
  }

  class DistanceResult
  {
    final Strip poly;
    final boolean isInside;
    final float distance;
    DistanceResult(Strip poly, boolean isInside, float distance)
    {
      this.poly = poly;
      this.isInside = isInside;
      this.distance = distance;
    }
    
    /**
     * Only an inside result qualifies; it beats null, an outside result, or a farther one.
     */
    private boolean isCloserThan(DistanceResult other)
    {
      return this.isInside && ((other == null) || !other.isInside || this.distance < other.distance);
    }
    
    public String toString()
    {
      return "DistanceResult " + isInside + " " + distance;
    }
  }
  
  public Strip getRoot()
  {
    Strip root = this;
    while (root.enclosing != null)
    {
      root = root.enclosing;
    }
    return root;
  }
  
  public String toString()
  {
    return name + "(" + points.size() + ")";
  }
  
  public static void main(String[] args)
  {
    CutAwayModel.main(args);
  }
}
