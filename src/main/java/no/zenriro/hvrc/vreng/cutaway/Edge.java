/*
 * Holds a directed pair of cut points: get(0) returns p1, get(1) returns p2, and any other index
 * throws IllegalArgumentException.
 */
package no.zenriro.hvrc.vreng.cutaway;

import no.zenriro.hvrc.vred.tools.Polygon.Point;

public class Edge
{
  public Point p1;
  public Point p2;

  public Edge(Point l1, Point l2)
  {
    this.p1 = l1;
    this.p2 = l2;
  }

  public Point get(int index)
  {
    if (index == 0)
    {
      return p1;
    }
    else if (index == 1)
    {
      return p2;
    }
    throw new IllegalArgumentException();
  }
  
  public String toString()
  {
    return "Edge (" + p1 + " " + p2 + ")";
  }
}
