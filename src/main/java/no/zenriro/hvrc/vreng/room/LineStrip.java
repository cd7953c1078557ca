/*
 * Models an open or closed polyline as two parallel lists, corners and lines, where line i runs
 * from corner i to corner i+1. When the strip is closed, the last line wraps back to corner 0. An
 * open strip with n corners keeps n-1 lines and a closed one keeps n, and the insert, remove and
 * split methods change both lists together to keep that count. Corner and Line are inner classes
 * that find their neighbours by looking up their own index in the enclosing strip's lists, so they
 * store no links of their own. Each line also owns holes positioned by distance along it.
 */
package no.zenriro.hvrc.vreng.room;

import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;

@I18N(bundle = "no/zenriro/hvrc/vreng/vreng")
public class LineStrip extends DefaultPropertyOwner
{
  /**
   * Toggling this adds or drops the closing line in ownerPropertyChange; the corner list stays as
   * it is.
   */
  public final Property<Boolean> closed = addObjectProperty("Closed", false);

  /**
   * Non-editable array of corners
   * May safely be accessed read-only.
   */
  public final List<Corner> corners = new ArrayList<Corner>();

  /**
   * Non-editable array of lines
   * May safely be accessed read-only.
   */
  public final List<Line> lines = new ArrayList<Line>();

  /**
   * cloneLineStrip gives the clone this same map, not a copy.
   */
  public Map<String, String> i18n = new HashMap<String, String>();
  
  /**
   * Listen for changes to closed
   */
  @Override
  protected void ownerPropertyChange(PropertyChangeEvent evt)
  {
    // Only changes to the closed property are handled; any other property change has no effect
    // here.
    if(evt.getSource() == closed)
    {
      if(closed.get())
      {
        // The size check makes closing idempotent: a strip that already has as many lines as
        // corners gets no extra line.
        if(lines.size() < corners.size())
        {
          lines.add(new Line());
        }
      }
      else
      {
        // Opening drops the last line, the one from the final corner back to corner 0; an empty
        // strip has nothing to drop.
        if(lines.size() >= corners.size())
        {
          if(!lines.isEmpty())
          {
            lines.remove(lines.size() - 1);
          }
        }
      }
    }
  }

  /**
   * @return instance
   */
  public Corner addCorner(float newX, float newY)
  {
    // Appending goes through insertCorner so the line bookkeeping lives in one place.
    return insertCorner(corners.size(), newX, newY);
  }

  /**
   * Insert a point before previous index.
   * Line to previous point is split into two if possible.
   * @return instance
   */
  public Corner insertCorner(int index, float x, float y)
  {
    Corner it = new Corner(x, y);
    corners.add(index, it);
    Line newLine = null;
    // An open strip needs a second corner before its first line exists, while a closed strip gets
    // a line even for a single corner, which then runs from that corner to itself.
    if(corners.size() > (closed.get() ? 0 : 1))
    {
      newLine = new Line();
      // The line goes at index when closed and at index-1, clamped to 0, when open. Example: for
      // an open strip A,B with line AB, inserting at 2 puts the new line B to C at 1, and
      // inserting at 0 puts the line from the new corner to A at 0.
      lines.add(Math.max(0, index - (closed.get() ? -1 : 0) - 1), newLine);
    }
    return it;
  }

  public void removeLastAndClose()
  {
    // The last corner goes first, so the closing line that ownerPropertyChange adds when closed
    // becomes true joins the new last corner to corner 0.
    removeLast();
    closed.set(true);
  }

  public Corner getLastCorner()
  {
    return corners.isEmpty() ? null : corners.get(corners.size() - 1);
  }

  public void removeLast()
  {
    // On an empty strip this passes -1, which removeCorner rejects with false.
    removeCorner(corners.size() - 1);
  }
  
  /**
   * @return false if cornerIndex out of range
  */
  public boolean removeCorner(int cornerIndex)
  {
    // Remove the point
    if(0 <= cornerIndex && cornerIndex < corners.size())
    {
      corners.remove(cornerIndex);
      if(cornerIndex == 0)
      {
        // A lone corner in an open strip has no line to remove.
        if(!lines.isEmpty())
        {
          lines.remove(cornerIndex);
        }
      }
      else
      {
        lines.remove(cornerIndex - 1);
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  public void removeLastCornerAndLine()
  {
    removeCorner(corners.size() - 1);
  }

  public boolean removeCorner(Corner corner)
  {
    return removeCorner(corners.indexOf(corner));
  }
  
  public boolean contains(Corner corner)
  {
    return corners.contains(corner);
  }
  
  public boolean isClockwise()
  {
	  // Sums the signed turn at each corner between edge p1 to p2 and edge p2 to p3, measured
	  // toward the left normal (-uy, ux), with wrap-around indexing even for an open strip.
	  // Example: the square (0,0),(1,0),(1,1),(0,1) turns atan2(1,0) = π/2 at each corner, sum 2π,
	  // so true.
	  double sum = 0.0;
	  for(int i=0; i<corners.size(); i++)
	  {
		  Point2D.Float p1 = corners.get(i).getPointf();
		  Point2D.Float p2 = corners.get((i + 1) % corners.size()).getPointf();
		  Point2D.Float p3 = corners.get((i + 2) % corners.size()).getPointf();
		  float length = (float)p1.distance(p2);
		  // Zero-length edges from coincident corners are skipped to avoid dividing by zero, so an
		  // empty or one-corner strip sums to 0 and returns false.
		  if(length != 0.0)
		  {
			  float ux = (p2.x - p1.x) / length;
			  float uy = (p2.y - p1.y) / length;
			  // Left normal:
			  float vx = -uy;
			  float vy = ux;
			  // Vector v from p2 to p3:
			  float dx = p3.x - p2.x;
			  float dy = p3.y - p2.y;
	
			  float udv = dot(ux, uy, dx, dy);
			  float vdv = dot(vx, vy, dx, dy);
	
			  double angle = Math.atan2(vdv, udv);
			  sum += angle;
		  }
	  }
	  return (sum > 0.0);
  }
  
  public static float dot(float ux, float uy, float vx, float vy)
  {
    return ux * vx + uy * vy;
  }

  public class Corner extends DefaultPropertyOwner
  {
    public final Property<Float> x = addObjectProperty("X", 0.0f);
    public final Property<Float> y = addObjectProperty("Y", 0.0f);

    public Corner(float initX, float initY)
    {
      x.set(initX);
      y.set(initY);
    }

    public LineStrip getLineStrip()
    {
      return LineStrip.this;
    }

    public float getX()
    {
      return x.get();
    }

    public float getY()
    {
      return y.get();
    }
  
    public boolean equalsPosition(Corner other)
    {
      // Exact float comparison, so positions differing only by rounding count as different.
      return getX() == other.getX() && getY() == other.getY();
    }

    public void set(Point2D.Float point)
    {
      set(point.x, point.y);
    }

    public void set(float x, float y)
    {
      this.x.set(x);
      this.y.set(y);
    }

    public Point2D.Float getPointf()
    {
      // A fresh point each call; changing it does not move the corner.
      return new Point2D.Float(getX(), getY());
    }

    public Corner cloneCorner()
    {
      // The copy is bound to the same strip but is not added to its corner list.
      return new Corner(getX(), getY());
    }

    public Line getLineWhereThisIsSecondCorner()
    {
      // Corner 0 gets null even in a closed strip, where the last line ends at it, and so does a
      // corner not in the list.
      int thisIndex = corners.indexOf(this) - 1;
      return 0 <= thisIndex ? lines.get(thisIndex) : null;
    }

    public Line getPrevLine()
    {
      int thisIndex = corners.indexOf(this);
      // In a closed strip, corner 0's previous line is the wrap-around last line.
      if(!LineStrip.this.closed.get() && thisIndex == 0)
      {
        return null;
      }
      else
      {
        return lines.get(thisIndex == 0  ? lines.size() - 1 : thisIndex - 1);
      }
    }
    
    public Line getNextLine()
    {
      int thisIndex = corners.indexOf(this);
      // The last corner of an open strip has no line at its own index, so it gets null.
      return thisIndex < lines.size() ? lines.get(thisIndex) : null;
    }

    @Override
    public String toString()
    {
      return "Corner (" + getX() + "," + getY() + ")";
    }

    public boolean remove()
    {
      return removeCorner(this);
    }
    
  }  
  
  /**
   * A line is based on two corners and can have holes within the line.
   * When the corners are moved, the line will rotate and possibly change length.
   */
  public class Line extends DefaultPropertyOwner
  {
    public final Property<Boolean> hidden = addObjectProperty("Hidden", false);
    
    private final List<Hole> holes = new ArrayList<Hole>();

    public Corner getCorner1()
    {
      int thisIndex = lines.indexOf(this);
      // A line not in the list gets a new corner at the origin that belongs to no list.
      if(0 <= thisIndex)
      {
        return corners.get(thisIndex);
      }
      else  // TODO log
      {
        return new Corner(0f,0f);
      }
    }

    public Corner getCorner2()
    {
      int thisIndex = lines.indexOf(this);
      if(0 <= thisIndex)
      {
        // The modulo makes the closing line of a closed strip end at corner 0.
        return corners.get((thisIndex + 1) % corners.size());
      }
      else  // TODO log
      {
        return new Corner(0f,0f);
      }
    }

    public void split(float relative)
    {
      Corner oCorner = getCorner1();
      Corner tCorner = getCorner2();
      // Both the new position and offsetAbs, the same point as a distance from corner1, are
      // computed before the inserts shift the indices that getCorner2 uses.
      float offsetX = oCorner.getX() + relative * (tCorner.getX() - oCorner.getX());
      float offsetY = oCorner.getY() + relative * (tCorner.getY() - oCorner.getY());
      Corner newCorner = new Corner(offsetX, offsetY);
      float offsetAbs = relative * length();
      Line newLine = new Line();
      int thisIndex = lines.indexOf(this);
      // Inserting the line and the corner both at thisIndex+1 leaves this line ending at the new
      // corner and the new line running from it to the old corner2.
      lines.add(thisIndex + 1, newLine);
      corners.add(thisIndex + 1, newCorner);
      List<Hole> transfer = new ArrayList<Hole>();
      for(Hole hole : holes)
      {
        // A hole moves when its centre, x plus half its width, lies past the split, and x is
        // rebased onto the new line. Example: length 4 split at 0.5 gives offsetAbs 2, so a hole
        // at x 2.5 with width 1 has centre 3 and moves with x 0.5.
        if(hole.x.get() + hole.width.get()/2 > offsetAbs)
        {
          transfer.add(hole);
          hole.x.set(hole.x.get() - offsetAbs);
          hole.line = newLine;
        }
      }
      // Holes are collected during the loop and removed afterwards, since removing inside the
      // for-each would break the iteration.
      holes.removeAll(transfer);
      newLine.holes.addAll(transfer);
    }

    /**
     * The angle in XY-plane from corner1 towards corner2
     */
    public float getAngleRad()
    {
      Corner o = getCorner1();
      Corner t = getCorner2();
      // The y difference is negated. Example: corner1 (0,0) and corner2 (0,1) give atan2(-1, 0) =
      // -π/2.
      return (float)Math.atan2(-(t.getY() - o.getY()), (t.getX() - o.getX()));
    }

    public LineStrip getLineStrip()
    {
      return LineStrip.this;
    }

    public float length()
    {
      return (float)getCorner1().getPointf().distance(getCorner2().getPointf());
    }

    public Point2D.Float getPoint(float distance)
    {
      Point2D.Float p1 = getCorner1().getPointf();
      Point2D.Float p2 = getCorner2().getPointf();
      float length = (float)p1.distance(p2);
      Point2D.Float v = new Point2D.Float(p2.x - p1.x, p2.y - p1.y);
      // Distances beyond the length extrapolate past corner2, and a zero-length line yields NaN
      // coordinates.
      return new Point2D.Float(p1.x + v.x * distance / length, p1.y + v.y * distance / length);
    }

    public boolean remove()
    {
      boolean done = false;
      Corner oCorner = getCorner1();
      Corner tCorner = getCorner2();
      int thisIndex = lines.indexOf(this);
      if(!closed.get())
      {
        // An end line of an open strip with more than two corners goes by dropping its outer
        // corner alone; any other line drops both its corners, which removes this line and the one
        // before it.
        if(thisIndex == 0 && corners.size() > 2)
        {
          done |= removeCorner(oCorner);
        }
        else if(thisIndex == lines.size() - 1 && corners.size() > 2)
        {
          done |= removeCorner(tCorner);
        }
        else
        {
          done |= removeCorner(oCorner);
          done |= removeCorner(tCorner);
        }
      }
      else
      {
        // The closing line of a closed strip goes by opening the strip, which keeps every corner
        // and lets ownerPropertyChange drop that line.
        if(thisIndex == lines.size() - 1 && corners.size()  > 2)
        {
          closed.set(false);
          done = true;
        }
        else
        {
          done |= removeCorner(oCorner);
          done |= removeCorner(tCorner);
        }
      }
      return done;
    }

    public void setLength(float length)
    {
      Point2D.Float p1 = getCorner1().getPointf();
      Point2D.Float p2 = getCorner2().getPointf();
      // Only corner2 moves, along the current direction, so the next line sharing it changes as
      // well. Example: corner1 (0,0) and corner2 (3,4) with setLength(10) give scale 2 and corner2
      // (6,8).
      float scale = length / length();
      getCorner2().set(p1.x + (p2.x - p1.x) * scale, p1.y + (p2.y - p1.y) * scale);
    }

    public void toggleHidden()
    {
      hidden.set(!hidden.get());
    }
    
    // Holes
    
    public Hole addHole(Hole value)
    {
      // Copies the values into a new hole owned by this line; the hole passed in is not stored.
      return addHole(value.type.get(), value.x.get(), value.y.get(), value.width.get(), value.height.get());
    }
    
    public Hole addHole(Hole.Type type, float x, float y, float width, float height)
    {
      Hole hole = PropertyOwnerFactory.create(Hole.class);
      hole.type.set(type);
      hole.x.set(x);
      hole.y.set(y);
      hole.width.set(width);
      hole.height.set(height);
      hole.line = this;
      holes.add(hole);
      return hole;
    }
    
    /**
     * A defensive copy
     */
    public List<Hole> getHoles()
    {
      return new ArrayList<Hole>(holes);
    }
    
    public boolean removeHole(Hole value)
    {
      if(holes.remove(value))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    
    public void setHoles(List<Hole> holesValue)
    {
      holes.clear();
      // Unlike addHole, this leaves each hole's line field unchanged.
      holes.addAll(holesValue);
    }
  }
  
  public LineStrip cloneLineStrip()
  {
    LineStrip clone = PropertyOwnerFactory.create(getClass());
    clone.i18n = i18n;
    // Closed is set while the clone is still empty, so addCorner builds the matching number of
    // lines and clone line i corresponds to line i here.
    clone.closed.set(closed.get());
    for(Corner corner : corners)
    {
      clone.addCorner(corner.x.get(), corner.y.get());
    }
    for(int i=0; i<lines.size(); i++)
    {
      Line line = lines.get(i);
      Line lineClone = clone.lines.get(i);
      for(Hole hole : line.holes)
      {
        // Holes are rebuilt by value but keep the original id.
        lineClone.addHole(hole.type.get(), hole.x.get(), hole.y.get(), hole.width.get(), hole.height.get()).id = hole.id; 
      }
      lineClone.hidden.set(line.hidden.get());
    }
    return clone;
  }
  
  @Override
  public String toString()
  {
    return "LineStrip";
  }
}
