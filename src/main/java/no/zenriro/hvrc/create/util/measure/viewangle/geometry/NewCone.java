package no.zenriro.hvrc.create.util.measure.viewangle.geometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.vecmath.Point3f;

/**
 * Build a the cone illustrate the angle of view
 */
public class NewCone extends Shape3D {
  /**
   *  The radius of the cone
   */
  private double radius = 0.0;

  /**
   *  The cone angle
   */
  private double alfa = 0.0;

  /**
   *  The number of shell-strip strips
   */
  private int numberOfStripCountArrays = 1;
  /**
   *  The number of cone strips
   */
  private int numberOfStrips = 64;


  /**
   *  The number of vertex
   */
  private int totalNumberOfStrips = (numberOfStrips + 1) * numberOfStripCountArrays;

  /**
   *  The cone strips
   */
  private int[] stripCounts = {numberOfStrips + 1};

  // the coordinates:
  private Point3f[] coords = new Point3f[totalNumberOfStrips];

  private TriangleFanArray tfa = null;


  /**
   *  Construct a Cone
   * @param aRadius the radius of the cone
   * @param anAngle cone angle
   */
  public NewCone(double aRadius, double anAngle) {
    super();

    // Uses the default of 64 strips, which means 64 rim points plus the apex.
    initShape3D(aRadius, anAngle, this.numberOfStrips, initAppearance());
  }

  /**
   *  Construct a cone
   * @param aRadius the radius of the cone
   * @param anAngle cone angle
   * @param aNumberOfStrips number of cone strips
   */
  public NewCone(double aRadius, double anAngle, int aNumberOfStrips) {
    super();

    initShape3D(aRadius, anAngle, aNumberOfStrips, initAppearance());
  }

  /**
   *  Construct a cone
   * @param aRadius The radius of the cone
   * @param anAngle cone angle
   * @param anAppearance The appearance of the cone
   */
  public NewCone(double aRadius, double anAngle, Appearance anAppearance) {
    super();

    initShape3D(aRadius, anAngle, this.numberOfStrips, anAppearance);
  }

  /**
   *  Construct a cone
   * @param aRadius the radius of the cone
   * @param anAngle cone angle
   * @param aNumberOfStrips number of cone strips
   * @param anAppearance the appearance of the cone
   */
  public NewCone(double aRadius, double anAngle, int aNumberOfStrips, Appearance anAppearance) {
    super();

    initShape3D(aRadius, anAngle, aNumberOfStrips, anAppearance);
  }


  /**
   *  Returns the angle
   */
  public double getAngle() {
    return alfa;
  }

  /**
   *  Sets the angle
   * @param anAngle cone angle
   */
  public void setAngle(double anAngle) {
    // set the new angle
    this.alfa = anAngle;

    // apply the new angle by changing the geometry of the cone
    setGeometry(initGeometry());
  }

  /**
   *  Draws the cone.
   *
   * @param aRadius the radius of the cone
   * @param anAngle cone angle
   * @param aNumberOfStrips number of cone strips
   * @param anAppearance the appearance of the cone
   *
   * @see initGeometry
   */
  protected void initShape3D(double aRadius, double anAngle, int aNumberOfStrips,
                             Appearance anAppearance) {
    this.radius = aRadius;
    this.alfa = anAngle;
    // The arrays below depend on the strip count, so they must be resized before initGeometry
    // writes into coords.
    this.numberOfStrips = aNumberOfStrips;
    // size the vertex arrays to the number of strips
    this.totalNumberOfStrips = (numberOfStrips + 1) * numberOfStripCountArrays;
    // One triangle fan holds the apex plus numberOfStrips rim points. Example: 64 strips give 65
    // vertices.
    this.stripCounts = new int[] {numberOfStrips + 1};
    this.coords = new Point3f[totalNumberOfStrips];

    setAppearance(anAppearance);
    setGeometry(initGeometry());
    setAngle(this.alfa);
  }

  /**
   *  initate a new apperance
   *
   * - Sets appearance for the cone as wired
   *
   * @see getAppearance
   * @see setAppearance
   */
  private Appearance initAppearance() {
    Appearance appearance = new Appearance();

    // we need to make the cone wired
    PolygonAttributes polygonAttributes = new PolygonAttributes();
    // Draws only the triangle edges, so the cone appears as a wireframe. This is used only when no
    // appearance is passed in.
    polygonAttributes.setPolygonMode(PolygonAttributes.POLYGON_LINE);
    appearance.setPolygonAttributes(polygonAttributes);

    return appearance;
  }

  /**
   *  Draws the cone
   *
   * use the GemoInfo class to minimize draw time
   */
  private Geometry initGeometry() {
    int i = 0;

    double x = 0.0;
    double y = 0.0;
    double z = 0.0;

    double degree = 0.0;

    // Dividing by numberOfStrips - 1 makes the last rim point land on 2*PI, on top of the first,
    // which closes the rim. Example: 64 strips give a step of 2*PI/63, about 0.0997 rad. At least
    // two strips are needed.
    double radiansPerStrip = (2.0 * Math.PI) / (numberOfStrips - 1);

    // define the direction from the vertex
    Point3f apexPoint = new Point3f();

    // the first point is the apex point
    // the next are the directrix
    coords[0 * (numberOfStrips + 1) + 0] = apexPoint;

    // The apex sits at the origin and the cone opens along -y. alfa is the full opening angle in
    // radians, split evenly around the -y axis.
    for (i = 0; i < numberOfStrips; i++) {
      degree = radiansPerStrip * i;

      // Every rim point is at distance radius from the apex, so radius is the slant length.
      // Example: radius 1 and alfa PI/2 put the rim at y of about -0.707 with a rim radius of
      // about 0.707.
      x = radius * Math.sin(alfa / 2) * Math.cos(degree);
      y = -radius * Math.cos(alfa / 2);
      z = radius * Math.sin(alfa / 2) * Math.sin(degree);

      // the first point is the apex point. The directrix is stored in reverse order
      coords[0 * (numberOfStrips + 1) + numberOfStrips - i] = new Point3f((float) x, (float) y, (float) z);
    }

    // this will use the GeometryInfo class

    tfa = new TriangleFanArray(totalNumberOfStrips, GeometryArray.COORDINATES, stripCounts);
    // note that 0 start for the first point in the Array to read the coordinates
    tfa.setCoordinates(0, coords);


    // create the GeometryInfo object and pass it the triangle fan array
    GeometryInfo gi = new GeometryInfo(tfa);

    NormalGenerator ng = new NormalGenerator();

    ng.generateNormals(gi);

    // now stripify the geometry
    Stripifier st = new Stripifier();
    // The geometry returned comes from gi after normal generation and stripifying, so tfa itself
    // is not what gets set on the shape.
    st.stripify(gi);
    return gi.getGeometryArray();
  }

}
