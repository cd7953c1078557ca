package no.zenriro.hvrc.create.util.measure.viewangle.geometry;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

/** 
 * This line is used to draw the horizontal and vertical angle arcs/circumference
 */
public class CircumferenceLine extends Shape3D {

  /** 
   *  Constant for rotation around the x axis 
   */
  public static final int ROTATEX = 1;
  /** 
   *  Constant for rotation around the y axis 
   */
  public static final int ROTATEY = 3;
  /** 
   *  Constant for rotation around the z axis 
   */
  public static final int ROTATEZ = 7;

  /** 
   * The vertices of the directrix 
   */
  private LineStripArray lineStripArray = null;
  /** 
   * The appearance (also line width) of the circumference lines
   */
  private Appearance appearance = null;
  /** 
   * The width of the circumference lines
   */
  private float LINE_WITDH = 2;
  /** 
   * The color of the circumference lines
   */
  private Color LINE_COLOR = Color.lightGray;
  /** 
   * The start-angle 
   */
  protected double startAngle = 0.0;
  /** 
   * The end-angle 
   */
  protected double endAngle = 0.0;
  /** 
   * The radius of the circumference (in x, y): from the origo 
   */
  protected double radius = 0.0;
  /** 
   * The rotation axis
   * The default value is ROTATEZ
   *
   * @see #ROTATEX
   * @see #ROTATEY
   * @see #ROTATEZ
   */
  protected int rotationAxis = ROTATEZ;
  /**
   * The number of vertices that define the circumference (2D-line)
   */
  private int NUMBER_OF_VERTEX = 100;
  /**
   * The line strip that defines the shape geometry
   */
  private int[] stripCounts = {NUMBER_OF_VERTEX};

  // constructors
  /**
   * Constructs the circumference line shape on the z-axis
   * @param astartAngle the start angle
   * @param aendAngle the end angle
   * @param aradius the radius (x, y)
   */
  public CircumferenceLine(double astartAngle, double aendAngle, double aradius) {
    // Uses the default of 100 vertices, which matches the default stripCounts of {100}.
    super();

    initShape3D(astartAngle, aendAngle, aradius, NUMBER_OF_VERTEX, rotationAxis);
  }



  /**
   * Constructs the circumference line shape on the z-axis
   * @param astartAngle the start angle
   * @param aendAngle the end angle
   * @param aradius the radius (x, y)
   * @param astripCounts the number of vertices that give the bending of the line
   */
  public CircumferenceLine(double astartAngle, double aendAngle, double aradius, int astripCounts) {
    super();
    // The single strip must cover every vertex, so its count has to equal the vertex count passed
    // to initShape3D just below.
    stripCounts = new int[] {astripCounts};

    initShape3D(astartAngle, aendAngle, aradius, astripCounts, rotationAxis);
  }


  /**
   * Constructs the circumference line shape
   * @param astartAngle the start angle
   * @param aendAngle the end angle
   * @param aradius the radius (x, y)
   * @param astripCounts the number of vertices that give the bending of the line
   * @param arotationAxis the rotation axis
   */
  public CircumferenceLine(double astartAngle, double aendAngle, double aradius, int astripCounts,
                           int arotationAxis) {
    super();
    stripCounts = new int[] {astripCounts};

    initShape3D(astartAngle, aendAngle, aradius, astripCounts, arotationAxis);
  }


  /**
   * Sets a new angle. Changes the geometry
   * @param astartAngle the new start angle
   * @param aendAngle the new end angle
   */
  public void setAngle(double astartAngle, double aendAngle) {
    startAngle = astartAngle;
    endAngle = aendAngle;

    // Only the angles change here. Radius, rotation axis and vertex count stay as set at
    // construction, and a new LineStripArray replaces the old geometry.
    setGeometry(initGeometry());
  }

  /**
   * Builds the shape3D
   */
  protected void initShape3D(double astartAngle, double aendAngle, double aradius,
                             int anumberOfVertex, int arotationAxis) {
    this.startAngle = astartAngle;
    this.endAngle = aendAngle;
    this.radius = aradius;

    // This must stay equal to stripCounts[0], because the LineStripArray is sized by this count
    // and split by stripCounts.
    this.NUMBER_OF_VERTEX = anumberOfVertex;
    this.rotationAxis = arotationAxis;


    setGeometry(initGeometry());
    setAppearance(initAppearance());
  }

  /**
   * Builds the line geometry
   *
   * @see #ROTATEX
   * @see #ROTATEY
   * @see #ROTATEZ
   */
  private Geometry initGeometry() {
    // The one Point3d is reused for every vertex and overwritten on each pass of the loop.
    Point3d vertex = new Point3d(0.0, 0.0, 0.0);
    double x = 0.0;
    double y = 0.0;
    double z = 0.0;

    // Dividing by NUMBER_OF_VERTEX - 1 puts the first vertex on startAngle and the last exactly on
    // endAngle, so at least two vertices are needed. Example: start 0, end PI and 100 vertices
    // give a step of PI/99. Math.sin and Math.cos take radians, so both angles are in radians.
    double stepDegree = (endAngle - startAngle) / (NUMBER_OF_VERTEX - 1); // 0 -> NUMBER_OF_VERTEX-1
    double currentDegree = 0.0;

    // create the coordinates array
    // NUMBER_OF_VERTEX vertexes, one line strip array with all NUMBER_OF_VERTEX vertexes
    // and default coordinates for vertex
    lineStripArray = new LineStripArray(NUMBER_OF_VERTEX, GeometryArray.COORDINATES, stripCounts);

    for (int i = 0; i < NUMBER_OF_VERTEX; i++) {
      // The angle is recomputed from startAngle for each vertex rather than added up step by step,
      // so rounding does not build up along the arc.
      currentDegree = (startAngle + stepDegree * i);
      // rotation around the X-axis
      if (rotationAxis == ROTATEX) {
        // About the X axis the arc lies in the y-z plane, and angle 0 points along +y.
        vertex.x = 0.0;
        vertex.y = radius * Math.cos(currentDegree);
        vertex.z = radius * Math.sin(currentDegree);
      } else
      // rotation around the Y-axis
      if (rotationAxis == ROTATEY) {
        // About the Y axis the arc lies in the x-z plane, and angle 0 points along +z.
        vertex.x = radius * Math.sin(currentDegree);
        vertex.y = 0.0;
        vertex.z = radius * Math.cos(currentDegree);
      } else {// rotate around the z axis
        // Any rotationAxis other than ROTATEX or ROTATEY ends up here, in the x-y plane with angle
        // 0 along +x.
        vertex.x = radius * Math.cos(currentDegree);
        vertex.y = radius * Math.sin(currentDegree);
        vertex.z = 0.0;
      }

      lineStripArray.setCoordinate(i, vertex);
    }

    return lineStripArray;
  }

  /**
   * Initiates appearance with line width and line color
   */
  private Appearance initAppearance() {
    appearance = new Appearance();

    LineAttributes lineAttributes = new LineAttributes(LINE_WITDH, LineAttributes.PATTERN_SOLID,
                                                       false);
    appearance.setLineAttributes(lineAttributes);

    // The geometry carries only coordinates and no per-vertex colors, so the line color comes from
    // these coloring attributes.
    ColoringAttributes colorAttributes = new ColoringAttributes(new Color3f(LINE_COLOR.getColorComponents(null)),
                                                                ColoringAttributes.NICEST);
    appearance.setColoringAttributes(colorAttributes);

    return appearance;
  }

}
