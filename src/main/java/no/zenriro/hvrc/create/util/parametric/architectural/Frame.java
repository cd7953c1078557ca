/*
 * Builds a rectangular frame with a glass pane as a Java 3D scene graph. getObject creates the
 * root group, both appearances, the default thicknesses and the default dimensions on its first
 * call only; update then empties the groups and rebuilds the frame and glass shapes under a
 * rotation group. The frame is four triangle strips (back, front, outer and inner faces) computed
 * from the width, the frame height, the frame depth and three bar thicknesses. The standing flag
 * decides whether height or depth serves as the frame height, and it sets the rotation. Each
 * thickness setter clamps its value and then calls update.
 */
package no.zenriro.hvrc.create.util.parametric.architectural;

import no.zenriro.hvrc.create.util.parametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObjectViewer;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.util.SafeBundle;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_BAD_FIELD", "DB_DUPLICATE_BRANCHES" }, justification = "Legacy class, not serialized anymore")
@Deprecated
public class Frame extends ParametricObject {
  // Bar thicknesses, each measured inward from the outer edge: top bar, bottom bar, and each of
  // the two side bars.
  private float thicknessUp, thicknessLow, thicknessSide;
  // rootBG is the node handed to callers; it holds BG, which holds rotateTG. All three are emptied
  // and refilled by update.
  private BranchGroup rootBG, BG;
  private TransformGroup rotateTG;
  // False means the frame lies flat, so getFrameHeight reads the depth.
  private boolean standing = false;
  // Both appearances are reused across rebuilds, so colour and glass visibility are changed in
  // place on these objects rather than by rebuilding geometry.
  private Material mat, glassMat;
  private Appearance app, glassApp;
  private static final Color3f glassColour = new Color3f(0.3f, 0.3f, 0.3f);

  /**
   * Creates a new instance of Frame
   */
  public Frame() {
    getObject();
  }

  @Override
  public Object getObject() {
    // Lazy set-up guard: the constructor's call does the work, and every later call returns the
    // same root.
    if (rootBG == null) {
      rootBG = new BranchGroup();
      BG = new BranchGroup();
      rotateTG = new TransformGroup();

      // ALLOW_DETACH lets these groups be removed from a live scene graph.
      BG.setCapability(BranchGroup.ALLOW_DETACH);
      rootBG.setCapability(BranchGroup.ALLOW_DETACH);

      // allow chaning of children so we can rebuild geometry when preferences change
      rootBG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
      rootBG.setCapability(Group.ALLOW_CHILDREN_WRITE);

      SafeBundle b = new SafeBundle("no/zenriro/hvrc/create/util/parametric/architectural/architectural");
      this.setCategory(b.get("Architectural"));
      this.setModelName(b.get("Frame"));
      setUpdateMode(UPDATE_AUTOMATIC);

      /**
       * Instantiate default colored Appearance for normal opaque mode.
       */
      mat = new Material();
      mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
      mat.setCapability(Material.ALLOW_COMPONENT_READ);
      mat.setSpecularColor(new Color3f());
      app = new Appearance();
      app.setMaterial(mat);
      // Front faces are culled; the final true flips the normals of back faces so the faces that
      // remain are lit from the viewer's side.
      app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
          PolygonAttributes.CULL_FRONT, 0.0f, true));
      // Needs mat to exist already, because setColour writes into it.
      this.setColour(new Color3f(1.0f, 1.0f, 1.0f));

      /**
       * Instantiate default colored transparent Appearance for the glass
       */
      float transparencyValue = 0.7f;

      // Screen-door transparency draws the pane as a stipple pattern instead of blending it; 0.7
      // is the transparency level.
      TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR,
          transparencyValue);
      RenderingAttributes ra = new RenderingAttributes();
      // Without this capability setGlass could not change visibility once the graph is live.
      ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);

      glassMat = new Material();
      // if we want to use lighting we need to set colour in Material object
      glassMat.setDiffuseColor(glassColour);
      glassMat.setSpecularColor(glassColour);
      glassMat.setShininess(128);

      glassApp = new Appearance();
      glassApp.setMaterial(glassMat);
      glassApp.setRenderingAttributes(ra);
      glassApp.setTransparencyAttributes(ta);
      // force the glass to be visible from all directions -- don't cull backfaces
      glassApp.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
          PolygonAttributes.CULL_NONE, 0));

      thicknessUp = 0.05f;
      thicknessLow = 0.1f;
      thicknessSide = 0.05f;

      // Set last, after the appearances and thicknesses that update reads are in place. With
      // standing false, the frame height is the depth (0.7) and the frame depth is the height
      // (0.1).
      Vector3f dimensions = new Vector3f(0.5f, 0.1f, 0.7f);
      this.setDimensions(dimensions);
    }
    return rootBG;
  }

  @Override
  public void update() {
    // All three levels are cleared so repeated updates do not pile up shapes.
    rootBG.removeAllChildren();
    BG.removeAllChildren();
    rotateTG.removeAllChildren();

    Mat4 t3d;

    // A lying frame uses the same plane as a standing one but takes its frame height from depth
    // (see getFrameHeight). It is then turned by -π/2.
    if (isStanding()) {
      t3d = new Mat4();
    } else {
      t3d = Mat4.fromEuler(-Math.PI / 2, 0, 0);
    }

    rotateTG.setTransform(t3d);

    // Each shape goes through calcNormals so the lit Material shades it.
    Shape3D frame = new Shape3D(calcNormals(composeGeometry()), app);
    rotateTG.addChild(frame);

    Shape3D glass = new Shape3D(calcNormals(frameGlass()), glassApp);
    rotateTG.addChild(glass);
    BG.addChild(rotateTG);
    rootBG.addChild(BG);
    // Half the height is passed on, for example 0.05 for the default height of 0.1.
    setCompensationPosition(new Vector3f(0f, getHeight() * 0.5f, 0f));
  }
  
  @Override
  public void setColour(Color3f colour) {
    // Writes the shared Material in place, so the new colour shows without calling update.
    mat.setDiffuseColor(colour);
    mat.setSpecularColor(colour);
  }
  
  @Override
  public Color3f getColour() {
    Color3f colour = new Color3f();
    mat.getDiffuseColor(colour);
    return colour;
  }

  @Override
  public boolean isDepthResizable() {
    return true;
  }

  @Override
  public boolean isHeightResizable() {
    return true;
  }

  @Override
  public boolean isWidthResizable() {
    return true;
  }

  @Override
  public Class getEditor() {
    return Object.class;
  }

  GeometryArray composeGeometry() {
    // Each strip alternates inner and outer corners around the rectangle, and its last pair
    // repeats the first to close the loop. Ten vertices give 8 triangles per strip.
    int stripCounts[] = { 10, 10, 10, 10 };

    // four strips of 10 vertices: back, front, outer and inner sides of the frame
    TriangleStripArray shape = new TriangleStripArray(10 * 4, TriangleStripArray.COORDINATES, stripCounts);
    int shift = 0;
    // The offsets 0, 10, 20 and 30 must follow the order of stripCounts.
    shape.setCoordinates(shift, backFrame());
    shift = shift + 10;
    shape.setCoordinates(shift, frontFrame());
    shift = shift + 10;
    shape.setCoordinates(shift, frameOuter());
    shift = shift + 10;
    shape.setCoordinates(shift, frameInner());

    return shape;
  }

  // The pane is inset by half of each bar, so its edges lie midway across the bars. For the
  // defaults (width 0.5, frame height 0.7, side 0.05, top 0.05, bottom 0.1), x runs from -0.225 to
  // 0.225 and y from -0.3 to 0.325.
  GeometryArray frameGlass() {
    float x = getWidth() / 2;
    float y = getFrameHeight() / 2;
    float t = getThicknessSide() / 2;
    float tu = getThicknessUpper() / 2;
    float tl = getThicknessLower() / 2;
    float z = 0;
    Point3f c[] = new Point3f[6];
    c[0] = new Point3f(x - t, y - tu, z);
    c[1] = new Point3f(x - t, -y + tl, z);
    c[2] = new Point3f(-x + t, -y + tl, z);
    c[3] = new Point3f(-x + t, -y + tl, z);
    c[4] = new Point3f(-x + t, y - tu, z);
    c[5] = new Point3f(x - t, y - tu, z);

    GeometryArray shape = new TriangleArray(c.length, TriangleArray.COORDINATES);

    if (standing) {
      shape.setCoordinates(0, c);
    } else {
      shape.setCoordinates(0, c);
    }

    return shape;
  }

  // GeometryInfo converts the array, NormalGenerator adds per-vertex normals, and recomputeIndices
  // merges shared vertices into an indexed array.
  private IndexedGeometryArray calcNormals(GeometryArray geometry) {
    GeometryInfo gi = new GeometryInfo(geometry);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    gi.recomputeIndices();
    IndexedGeometryArray result = gi.getIndexedGeometryArray();
    return result;
  }

  // The front face lies at z = +frameDepth/2. The walk goes from the top-right corner through
  // bottom-right, bottom-left and top-left, then back to top-right. For the defaults, the first
  // pair is (0.2, 0.3) inner and (0.25, 0.35) outer.
  Point3f[] frontFrame() {
    float x = getWidth() / 2;
    float y = getFrameHeight() / 2;
    float z = getFrameDepth() / 2;
    Point3f c[] = new Point3f[10];
    c[0] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), z);
    c[1] = new Point3f(x, y, z);
    c[2] = new Point3f(x - getThicknessSide(), -y + getThicknessLower(), z);
    c[3] = new Point3f(x, -y, z);
    c[4] = new Point3f(-x + getThicknessSide(), -y + getThicknessLower(), z);
    c[5] = new Point3f(-x, -y, z);
    c[6] = new Point3f(-x + getThicknessSide(), y - getThicknessUpper(), z);
    c[7] = new Point3f(-x, y, z);
    c[8] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), z);
    c[9] = new Point3f(x, y, z);

    return c;
  }

  // Same corners at -z, but each pair is swapped (outer first), which reverses the winding so this
  // face points the opposite way to the front.
  Point3f[] backFrame() {
    float x = getWidth() / 2;
    float y = getFrameHeight() / 2;
    float z = getFrameDepth() / 2;
    Point3f c[] = new Point3f[10];
    c[1] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), -z);
    c[0] = new Point3f(x, y, -z);
    c[3] = new Point3f(x - getThicknessSide(), -y + getThicknessLower(), -z);
    c[2] = new Point3f(x, -y, -z);
    c[5] = new Point3f(-x + getThicknessSide(), -y + getThicknessLower(), -z);
    c[4] = new Point3f(-x, -y, -z);
    c[7] = new Point3f(-x + getThicknessSide(), y - getThicknessUpper(), -z);
    c[6] = new Point3f(-x, y, -z);
    c[9] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), -z);
    c[8] = new Point3f(x, y, -z);
    return c;
  }

  // Outer band: each pair joins an outer corner at the front to the same corner at the back,
  // walking around the whole perimeter.
  Point3f[] frameOuter() {
    float x = getWidth() / 2;
    float y = getFrameHeight() / 2;
    float z = getFrameDepth() / 2;
    Point3f c[] = new Point3f[10];
    c[0] = new Point3f(x, y, z);
    c[1] = new Point3f(x, y, -z);
    c[2] = new Point3f(x, -y, z);
    c[3] = new Point3f(x, -y, -z);
    c[4] = new Point3f(-x, -y, z);
    c[5] = new Point3f(-x, -y, -z);
    c[6] = new Point3f(-x, y, z);
    c[7] = new Point3f(-x, y, -z);
    c[8] = new Point3f(x, y, z);
    c[9] = new Point3f(x, y, -z);
    return c;
  }

  // Inner band around the opening, built from the inner corners. Its pairs are swapped compared
  // with frameOuter, so its winding runs opposite.
  Point3f[] frameInner() {
    float x = getWidth() / 2;
    float y = getFrameHeight() / 2;
    float z = getFrameDepth() / 2;
    Point3f c[] = new Point3f[10];
    c[1] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), z);
    c[0] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), -z);
    c[3] = new Point3f(x - getThicknessSide(), -y + getThicknessLower(), z);
    c[2] = new Point3f(x - getThicknessSide(), -y + getThicknessLower(), -z);
    c[5] = new Point3f(-x + getThicknessSide(), -y + getThicknessLower(), z);
    c[4] = new Point3f(-x + getThicknessSide(), -y + getThicknessLower(), -z);
    c[7] = new Point3f(-x + getThicknessSide(), y - getThicknessUpper(), z);
    c[6] = new Point3f(-x + getThicknessSide(), y - getThicknessUpper(), -z);
    c[9] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), z);
    c[8] = new Point3f(x - getThicknessSide(), y - getThicknessUpper(), -z);
    return c;
  }

  /**
   * Gets thickness of upper part(frame).
   * 
   * @return ThicknessUpper
   */
  public float getThicknessUpper() {
    return thicknessUp;
  }

  /**
   * Sets thickness of upper part(frame).
   * 
   * @param thicknessUp
   */
  public void setThicknessUpper(float thicknessUp) {
    // Caps the top bar so that top plus bottom never exceeds the frame height. With frame height
    // 0.7 and bottom 0.1, a request of 0.8 stores 0.6.
    this.thicknessUp = Math.min(thicknessUp, getFrameHeight() - thicknessLow);
    update();
  }

  /**
   * Gets thickness of lower part (frame).
   * 
   * @return ThicknessLower
   */
  public float getThicknessLower() {
    return thicknessLow;
  }

  /**
   * Sets thickness of lower part (frame).
   * 
   * @param thicknessLow
   */
  public void setThicknessLower(float thicknessLow) {
    // Same cap as the top bar, mirrored: bottom plus top stays within the frame height.
    this.thicknessLow = Math.min(thicknessLow, getFrameHeight() - thicknessUp);
    update();
  }

  /**
   * Gets the thickness of side part (frame).
   * 
   * @return ThicknessSide
   */
  public float getThicknessSide() {
    return thicknessSide;
  }

  /**
   * Sets the thickness of side parts (frame).
   * 
   * @param thicknessSide
   */
  public void setThicknessSide(float thicknessSide) {
    // Capped at half the width so the two side bars together fit the width; width 0.5 allows at
    // most 0.25.
    this.thicknessSide = Math.min(getWidth() / 2, thicknessSide);
    update();
  }

  /**
   * Gets the state. the side of horizontal or vertical view.
   * 
   * @return Standing
   */
  public boolean isStanding() {
    return standing;
  }

  /**
   * Sets the state.
   * 
   * @param standing
   */
  public void setStanding(boolean standing) {
    this.standing = standing;
    // Switching orientation changes which dimension is the frame height. If the bars no longer
    // fit, both are reset to half of it. Example: going from lying (frame height 0.7) to standing
    // with height 0.1 gives 0.05 + 0.1 > 0.1, so both bars become 0.05.
    if (getThicknessLower() + getThicknessUpper() > getFrameHeight()) {
      thicknessUp = getFrameHeight() / 2;
      thicknessLow = thicknessUp;
    }
    update();
  }

  /**
   * Is glass visible or not.
   * 
   * @return Glass
   */
  public boolean isGlass() {
    return glassApp.getRenderingAttributes().getVisible();
  }

  /**
   * Sets glass visible or not.
   * 
   * @param glass
   */
  public void setGlass(boolean glass) {
    // Toggles only the glass RenderingAttributes, so no geometry rebuild is needed.
    glassApp.getRenderingAttributes().setVisible(glass);
  }

  private float getFrameHeight() {
    // Standing frames rise along height; lying frames take depth instead. getFrameDepth takes the
    // other of the two.
    return standing ? getHeight() : getDepth();
  }

  private float getFrameDepth() {
    return standing ? getDepth() : getHeight();
  }

  /**
   * Opens the viewer GUI allowing the user to inspect the class behaviour.
   */
  public static void main(String[] argv) {
    ParametricObjectViewer.view(Frame.class);
  }
}
