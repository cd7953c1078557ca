/*
 * Builds a flat surface with a square grid of lines on top, where snapDistance is the edge length
 * of one cell. setDimensions, setWidth and setDepth round the requested size to a whole number of
 * cells, at least one, and pass the snapped size on to ImageSurface. The grid-count setters take
 * the count as given. update() runs ImageSurface's update and then rebuilds the grid: minor lines
 * go in one LineArray and every majorLineInterval-th line goes in a second LineArray that is
 * thicker and darker. Both arrays sit under a Switch that a DistanceLOD flips to an empty child
 * once the viewer is more than 512 cells away.
 */
package no.zenriro.hvrc.vreng.parametric;

import java.util.ResourceBundle;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A surface with projected images onto a square grid-patterned plane.<br>
 * Specialised from: <code>{@link ImageSurface}</code>.
 *
 * @see ImageSurface
 *
 */
public class MosaicSurface extends ImageSurface
{
  /**
   * Cell edge length, 0.024 by default. For example, setWidth(0.1) gives round(4.17) = 4 cells, so
   * the width becomes 0.096.
   */
  private float snapDistance = 0.06f/2.5f;

  /**
   * Cell counts along x and z; gridDepth is exposed as the "GridHeight" property.
   */
  private int gridWidth = 1, gridDepth = 1;

  /**
   * Starts as the default Material diffuse colour, darkened once through AWT.
   */
  private Color3f gridColour;

  /**
   * Zero or negative means no major lines are built.
   */
  private int majorLineInterval = 0;

  /**
   * Kept so that setGridColour can recolour lines that are already built; both are null until the
   * first update.
   */
  private Appearance lineAppearance, majorLineAppearance;

  /**
   * Null until the first update(), which is why updateDistance checks it.
   */
  private DistanceLOD distanceLod;


  public MosaicSurface()
  {
    super();

    gridColour = new Color3f();
    new Material().getDiffuseColor(gridColour);
    gridColour.set((new java.awt.Color(gridColour.x, gridColour.y, gridColour.z).darker()).getColorComponents(null));

    ResourceBundle resourceBundle = ResourceBundle.getBundle("no/zenriro/hvrc/vreng/parametric/equipment");
    setCategory(resourceBundle.getString("Equipment"));
    setModelName(resourceBundle.getString("MosaicSurface"));


    // ensure update called periodically
    setUpdateMode(UPDATE_AUTOMATIC);
  }


  public void setDimensions(Tuple3f d)
  {
    // The Math.max keeps a zero or negative size at one cell. For example, d.x = 0.05 gives
    // round(2.08) = 2 cells, so x becomes 0.048.
    gridWidth = Math.max(1, Math.round(d.x/snapDistance));
    gridDepth = Math.max(1, Math.round(d.z/snapDistance));

    // Height passes through unchanged; only x and z are snapped.
    super.setDimensions(new Vector3f(gridWidth*snapDistance, d.y, gridDepth*snapDistance));
  }

  public void setWidth(float width)
  {
    gridWidth = Math.max(1, Math.round(width/snapDistance));

    super.setWidth(gridWidth*snapDistance);
  }

  public void setDepth(float depth)
  {
    gridDepth = Math.max(1, Math.round(depth/snapDistance));

    super.setDepth(gridDepth*snapDistance);
  }

  public void setSnapDistance(float snapDistance)
  {
    // Keeps the cell counts and rescales the physical size, whereas setWidth keeps the size and
    // changes the count. There is no lower bound here; update() skips the grid below 0.000001.
    this.snapDistance = snapDistance;
    updateDistance();

    super.setDimensions(new Vector3f(gridWidth*this.snapDistance, getHeight(), gridDepth*this.snapDistance));
  }

  public float getSnapDistance()
  {
    return snapDistance;
  }

  public void setGridWidth(int gridWidth)
  {
    // No minimum of one here, unlike setWidth.
    this.gridWidth = gridWidth;
    super.setWidth(this.gridWidth*snapDistance);
  }

  public int getGridWidth()
  {
    return gridWidth;
  }

  /**
   * Despite the name, this sets the cell count along z (depth).
   */
  public void setGridHeight(int gridDepth)
  {
    this.gridDepth = gridDepth;
    super.setDepth(this.gridDepth*snapDistance);
  }

  public int getGridHeight()
  {
    return gridDepth;
  }

  public void setColour(Color3f colour)
  {
    super.setColour(colour);
  }

  public void setGridColour(Color3f gridColour)
  {
    // Copies the values into the existing colour object rather than keeping the caller's
    // reference.
    this.gridColour.set(gridColour);
    // Before the first update() only the stored colour changes, and the next update() picks it up.
    // Major lines get the AWT-darkened shade, as they do in update().
    if (lineAppearance != null)
    {
      lineAppearance.getMaterial().setDiffuseColor(this.gridColour);
      lineAppearance.getMaterial().setSpecularColor(this.gridColour);
      Color3f col = new Color3f((new java.awt.Color(this.gridColour.x, this.gridColour.y, this.gridColour.z).darker()).getColorComponents(null));
      if (majorLineAppearance != null)
      {
        majorLineAppearance.getMaterial().setDiffuseColor(col);
        majorLineAppearance.getMaterial().setSpecularColor(col);
      }
    }
  }

  public Color3f getGridColour()
  {
    // Returns a copy so callers cannot change the stored colour.
    return new Color3f(gridColour);
  }


  public void setMajorLineInterval(int majorLineInterval)
  {
    this.majorLineInterval = majorLineInterval;
    // Rebuilds the grid immediately so the new major spacing shows.
    update();
  }

  public int getMajorLineInterval()
  {
    return majorLineInterval;
  }

  protected Appearance createAppearance()
  {
    Appearance ap = super.createAppearance();

    // A polygon offset pushes the surface's faces back in depth, so that grid lines lying almost
    // on them draw on top instead of flickering.
    PolygonAttributes pa = new PolygonAttributes();
    pa.setPolygonOffset(1.0f);
    pa.setPolygonOffsetFactor(1.0f);
    ap.setPolygonAttributes(pa);

    return ap;
  }

  public void update()
  {
    super.update();


    // The grid is skipped when there is no cell size or no area; ImageSurface's update has already
    // run at this point.
    if (getSnapDistance() < 0.000001
      || getWidth() <= 0f
      || getDepth() <= 0f) return;


    // grid lines:
    int numVerticalLines = 1+gridWidth;
    // N cells need N+1 lines.
    int numHorizontalLines = 1+gridDepth;

    int numVMajorLines = 0, numHMajorLines = 0;
    if (majorLineInterval>0)
    {
      numVMajorLines = 1+gridWidth/majorLineInterval;
      numHMajorLines = 1+gridDepth/majorLineInterval;
    }

    // Lines sit 0.0005 above y = height/2.
    float height = getHeight() /2f + 0.0005f;

    // separate coordinate arrays for major and non-major lines:
    int numMajorLines = numVMajorLines + numHMajorLines;
    // Minor lines are all lines minus the major ones, so the two arrays together hold every line
    // exactly once.
    int numLines = numVerticalLines + numHorizontalLines - numMajorLines;
    float majorCoordinateArray[]  = new float[numMajorLines*3*2];
    float coordinateArray[]  = new float[numLines*3*2];


    // Each line takes six floats (two xyz endpoints), and each array keeps its own write index.
    int majorIndex = 0, minorIndex = 0;
    for (int i=0; i<numVerticalLines; i++)
    {
      int j = minorIndex;
      float[] target = coordinateArray;
      if (majorLineInterval>0
        && (i%majorLineInterval==0))
      {
        j = majorIndex;
        target = majorCoordinateArray;
        majorIndex+=3*2;
      }
      else
      {
        minorIndex+=3*2;
      }

      // Steps one cell per line from the left edge; each vertical line spans the full depth.
      float x = -getWidth()/2f + i*getSnapDistance();

      target[j+0] = x;
      target[j+1] = height;
      target[j+2] = -getDepth()/2f;

      target[j+3] = x;
      target[j+4] = height;
      target[j+5] = getDepth()/2f;
    }


    for (int i=0; i<numHorizontalLines; i++)
    {
      int j = minorIndex;
      float[] target = coordinateArray;
      if (majorLineInterval>0
        && (i%majorLineInterval==0))
      {
        j = majorIndex;
        target = majorCoordinateArray;
        majorIndex+=3*2;
      }
      else
      {
        minorIndex+=3*2;
      }

      // Same scheme along z; each horizontal line spans the full width.
      float z = -getDepth()/2f + i*getSnapDistance();

      target[j+0] = -getWidth()/2f;
      target[j+1] = height;
      target[j+2] = z;

      target[j+3] = getWidth()/2f;
      target[j+4] = height;
      target[j+5] = z;
    }


    // Every vertex gets an upward normal (0,1,0), two vertices per line.
    float [] normalArray = new float[coordinateArray.length];
    for (int i=0; i<numLines*2; i++)
    {
      normalArray[i*3+0] = 0;
      normalArray[i*3+1] = 1;
      normalArray[i*3+2] = 0;
    }

    float [] majorNormalArray = new float[majorCoordinateArray.length];
    for (int i=0; i<numMajorLines*2; i++)
    {
      majorNormalArray[i*3+0] = 0;
      majorNormalArray[i*3+1] = 1;
      majorNormalArray[i*3+2] = 0;
    }

    LineArray lineArray = new LineArray(numLines*2, LineArray.COORDINATES | LineArray.NORMALS);
    lineArray.setCoordinates(0, coordinateArray);
    lineArray.setNormals(0, normalArray);

    // A deep clone, so that colouring the grid does not change the surface's own material.
    lineAppearance = (Appearance)appearance.cloneNodeComponent(true);

    lineAppearance.getMaterial().setDiffuseColor(gridColour);
    lineAppearance.getMaterial().setSpecularColor(gridColour);
    lineAppearance.getMaterial().setShininess(128f);

    Shape3D line = new Shape3D(lineArray, lineAppearance);

    // AWT darker() scales each channel by 0.7.
    Color3f col = new Color3f((new java.awt.Color(gridColour.x, gridColour.y, gridColour.z).darker()).getColorComponents(null));

    BranchGroup bg = new BranchGroup();
    bg.addChild(line);


    // Only built when majorLineInterval > 0.
    if (numMajorLines>0)
    {
      LineArray majorLineArray = new LineArray(numMajorLines*2, LineArray.COORDINATES | LineArray.NORMALS);
      majorLineArray.setCoordinates(0, majorCoordinateArray);
      majorLineArray.setNormals(0, majorNormalArray);

      majorLineAppearance = (Appearance)appearance.cloneNodeComponent(true);

      LineAttributes la = new LineAttributes();
      la.setLineWidth(2f);
      majorLineAppearance.setLineAttributes(la);

      majorLineAppearance.getMaterial().setDiffuseColor(col);
      majorLineAppearance.getMaterial().setSpecularColor(col);
      majorLineAppearance.getMaterial().setShininess(128f);

      Shape3D majorLine = new Shape3D(majorLineArray, majorLineAppearance);

      bg.addChild(majorLine);
    }

    // Child 0 is the grid and child 1 is empty; ALLOW_SWITCH_WRITE lets the LOD change the
    // selection while live.
    Switch sw = new Switch();
    sw.addChild(bg);
    sw.addChild(new BranchGroup());
    sw.setWhichChild(0);
    sw.setCapability(Switch.ALLOW_SWITCH_WRITE);

    BranchGroup bgContainer = new BranchGroup();
    // ALLOW_DETACH allows this container to be removed later.
    bgContainer.setCapability(BranchGroup.ALLOW_DETACH);
    bgContainer.addChild(sw);

    // add LOD:

    distanceLod = new DistanceLOD(new float[]{1});
    distanceLod.addSwitch(sw);
    // Infinite bounds keep the LOD scheduled wherever the viewer is.
    distanceLod.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));

    // Sets the threshold from the current cell size, for example 0.024 × 512 = 12.288.
    updateDistance();

    bgContainer.addChild(distanceLod);


    rootBG.addChild(bgContainer);

  }

  /**
   * Subtracts 0.05 from each channel and clamps at 0; for example, (0.03, 0.5, 0.5) becomes (0,
   * 0.45, 0.45).
   */
  private Color3f createDarker(Color3f colour)
  {
    float amount = .05f;
    Color3f col = new Color3f(colour.x-amount, colour.y-amount, colour.z-amount);
    col.clampMin(0);

    return col;
  }

  /**
   * Does nothing before the first update(); after that it keeps the hiding distance proportional
   * to snapDistance.
   */
  private void updateDistance()
  {
    // switch to 'off' from 512 times the cell size
    if (distanceLod != null)
      distanceLod.setDistance(0, snapDistance*512);
  }


}
