package no.zenriro.hvrc.vreng.particlesystem.particles.examples;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A flat grid of quads in the XZ plane.
 * 
 */
public class XZPlane extends Shape3D {
  /** length of one cell */
  private float step;

  /** number of cells along each side */
  private int units;

  /** will wireframe or plain be rendered */
  private boolean fill;

  /* ambient color of the material */
  private Color3f color;

  /**
   * Constructs a wireframe plane.
   * 
   * @param length length of one cell
   * @param units number of cells along each side
   */
  public XZPlane(float length, int units) {
    // The default is a wireframe with a dark gray ambient color.
    this(length, units, false, new Color3f(0.1f, 0.1f, 0.1f));
  }

  /**
   * Constructs a plane.
   * 
   * @param length length of one cell
   * @param units number of cells along each side
   * @param fill render in plain
   * @param color ambient color of the material
   */
  public XZPlane(float length, int units, boolean fill, Color3f color) {
    this.step = length;
    this.units = units;
    this.fill = fill;
    this.color = color;

    // The fields are assigned first because both create methods read them. These protected methods
    // run from the constructor, so a subclass override runs before that subclass's own fields are
    // set.
    setGeometry(createGeometry());
    setAppearance(createAppearance());
  }

  /**
   * This must match the arrays filled in createGeometry. Normals are needed for the lit material.
   */
  protected int getVertexFormat() {
    return GeometryArray.COORDINATES | GeometryArray.NORMALS;
  }

  protected Geometry createGeometry() {
    // There are four vertices per quad: 10 cells per side give 400 vertices, and 100 give 40000.
    int nVerts = units * units * 4;
    QuadArray geom = new QuadArray(nVerts, getVertexFormat());
    Point3f vertices[] = new Point3f[nVerts];
    Vector3f normals[] = new Vector3f[nVerts];

    // units / 2 is integer division, so only an even count centers the grid. With 5 cells of 1,
    // the grid starts at 2 and spans -2 to 3.
    float z = step * (units / 2);
    int i = 0;
    for (int r = 0; r < units; r++) {
      float x = -step * (units / 2);
      for (int p = 0; p < units; p++) {
        // The vertices run counterclockwise seen from +Y, matching the upward normals.
        vertices[i + 0] = new Point3f(x, 0f, z);
        vertices[i + 1] = new Point3f(x + step, 0f, z);
        vertices[i + 2] = new Point3f(x + step, 0f, z - step);
        vertices[i + 3] = new Point3f(x, 0f, z - step);
        normals[i + 0] = new Vector3f(0f, 1f, 0f);
        normals[i + 1] = new Vector3f(0f, 1f, 0f);
        normals[i + 2] = new Vector3f(0f, 1f, 0f);
        normals[i + 3] = new Vector3f(0f, 1f, 0f);
        x = x + step;
        i = i + 4;
      }
      // Each row moves one step toward -Z.
      z = z - step;
    }
    //
    // fill the QuadArray
    //
    geom.setCoordinates(0, vertices);
    geom.setNormals(0, normals);
    return geom;
  }

  protected Appearance createAppearance() {
    Appearance a = new Appearance();
    PolygonAttributes p = new PolygonAttributes();
    // Culling is off so the grid also shows from below.
    p.setCullFace(PolygonAttributes.CULL_NONE);
    if (fill)
      p.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    else
      p.setPolygonMode(PolygonAttributes.POLYGON_LINE);
    a.setPolygonAttributes(p);
    ColoringAttributes m = new ColoringAttributes();
    m.setShadeModel(ColoringAttributes.NICEST);
    a.setColoringAttributes(m);
    Material mat = new Material();
    mat.setAmbientColor(color);
    mat.setSpecularColor(0.5f, 0.5f, 0.5f);
    a.setMaterial(mat);
    return a;
  }
}
