package no.zenriro.hvrc.measure.viewcone.j3d;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.measure.j3d.MeasurementToolGeometry;
import no.zenriro.hvrc.measure.viewcone.ViewCone;
import no.zenriro.hvrc.utils.intersection.IntersectionType;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryUpdater;
import org.jogamp.java3d.ModelClip;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector4d;

/**
 * A ViewCone implementation in Java 3D.
 *
 */
public class ViewConeGeometry extends MeasurementToolGeometry implements GeometryUpdater {

// default viewing angle of the ViewCone
public static final double DEFAULT_VIEWING_ANGLE = 60.0;
/**
 * Both defaults equal halfTotalAngle, so the initial corners at y = ±height already match them.
 */
public static final double DEFAULT_UPPER_ANGLE = 30.0;
public static final double DEFAULT_LOWER_ANGLE = 30.0;

/**
 * Used in BLENDED mode, where 0 is opaque and 1 invisible, so the faces are drawn at 40% opacity.
 */
private final static float TRANSPARENCY = 0.6f;

// color for view cone when not intersection involved
public static final Color3f GREEN = new Color3f(0.40f, 1.00f, 0.40f);

// color for view cone when intersection involved
public static final Color3f RED = new Color3f(1.00f, 0.40f, 0.40f);

// color for view cone when intersections are not colour coded
private static final Color3f GREY = new Color3f(0.70f, 0.80f, 1.00f);

/**
 * A flag that tells whether this ViewCone should colorcode itself red/green
 * for intersections with the scenegraph. Default is true.
 */
private boolean colorCodedIntersections = true;

/**
 * 10 / tan(30°) = 10 / 0.57735 = 17.3205, so a base half-extent of 10 at this distance spans 30°
 * either side of the axis. No method changes the x coordinates.
 */
private float length = 17.3205f;

/**
 * Reference half-extents for the 30° cone. These are never reassigned, so each recalculation
 * scales from them and never from its own last result.
 */
private float height = 10.0f;
private float width = 10.0f;

private BranchGroup mainBG;

// coordinates of the apex (p0) and the four corners of the base of the view cone
private Point3f p0 = new Point3f(0.0f, 0.0f, 0.0f);
/**
 * Base corners at x = length. p1 and p2 are at +z, p2 and p3 at +y.
 */
private Point3f p1 = new Point3f(length, -height, width);
private Point3f p2 = new Point3f(length,  height, width);
private Point3f p3 = new Point3f(length,  height, -width);
private Point3f p4 = new Point3f(length, -height, -width);

// filled triangles of viewcone
private TriangleArray viewconeTriangleArray_;
private Shape3D viewconeS3D_;

// wireframe lines of the triangles
private TriangleArray viewconeLine_;
private Shape3D viewconeLineS3D_;

// fixed orientation of the viewcone (rotation around the y-axis)
private TransformGroup viewconeTG_;
// rotation of viewcone around the x-axis
private TransformGroup viewconeAngleTG_;

// switch to activate / deactivate the viewcone
private Switch viewconeSwitch_;

// appearance for lines
private Appearance viewconeLineApp_;

// line polygon attributes
private PolygonAttributes pa_;

// line coloring attributes
private ColoringAttributes lineColAttr_;

// coloring attributes for the view cone surface (reference variable so that colour
// can be updated).
private ColoringAttributes facesColAttr;

/** Half of the default total viewing angle (degrees), the reference for the cone size */
private double halfTotalAngle = 30;

// coords for the Triangle Array
private float verts[] = {p0.x, p0.y, p0.z,
                         p2.x, p2.y, p2.z,
                         p1.x, p1.y, p1.z,

                         p0.x, p0.y, p0.z,
                         p2.x, p2.y, p2.z,
                         p3.x, p3.y, p3.z,

                         p0.x, p0.y, p0.z,
                         p3.x, p3.y, p3.z,
                         p4.x, p4.y, p4.z,

                         p0.x, p0.y, p0.z,
                         p4.x, p4.y, p4.z,
                         p1.x, p1.y, p1.z};

/**
 * A clip volume (model clip) that specifies a region of the scenegraph to view
 * cull.
 */
private ModelClip modelClip;

/**
 * The logic for the ViewCone measurement.
 */
private ViewCone viewCone;

/**
 * Visualise this ViewCone with a wireframe and transparent faces.
 */
public ViewConeGeometry() {

    viewCone = new ViewCone();

    mainBG = new BranchGroup();
    // Lets the whole tool be removed from a live scene.
    mainBG.setCapability(BranchGroup.ALLOW_DETACH);

    //construct TriangleArray
    viewconeTriangleArray_ = new TriangleArray((3*4),
                                              TriangleArray.COORDINATES | TriangleArray.BY_REFERENCE);

    // set up basic capabilities for viewconeTriangleArray
    viewconeTriangleArray_.setCapability(TriangleArray.ALLOW_REF_DATA_READ);
    // Capabilities must be set before the geometry goes live. REF_DATA_WRITE is what permits
    // updateData calls afterwards.
    viewconeTriangleArray_.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
    viewconeTriangleArray_.setCapability(TriangleArray.ALLOW_COUNT_READ);
    viewconeTriangleArray_.setCapability(TriangleArray.ALLOW_COUNT_WRITE);
    viewconeTriangleArray_.setCapability(TriangleArray.BY_REFERENCE);
    viewconeTriangleArray_.setCapability(TriangleArray.ALLOW_COLOR_WRITE);

    // verts holds copies of the point values, not references. Vertex k starts at index 3k (p0, p2,
    // p1 / p0, p2, p3 / p0, p3, p4 / p0, p4, p1), so every point change must also be written to
    // the matching array slots.
    viewconeTriangleArray_.setCoordRefFloat(verts);

    // set up the Shape3D for holding the TriangleArray
    viewconeS3D_= new Shape3D();
    // The four triangles are the sides only; the base is never filled.
    viewconeS3D_.setGeometry(viewconeTriangleArray_);

    // a new TriangleArray containing the lines of the viewcone
    viewconeLine_ = new TriangleArray(3*4, TriangleArray.COORDINATES |
                                           TriangleArray.BY_REFERENCE);

    // set up basic capabilities for viewconeLine_
    viewconeLine_.setCapability(TriangleArray.ALLOW_REF_DATA_READ);
    viewconeLine_.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
    viewconeLine_.setCapability(TriangleArray.ALLOW_COUNT_READ);
    viewconeLine_.setCapability(TriangleArray.ALLOW_COUNT_WRITE);
    viewconeLine_.setCapability(TriangleArray.BY_REFERENCE);
    viewconeLine_.setCapability(TriangleArray.ALLOW_COLOR_WRITE);

    // Same array as the faces, so one edit moves both the faces and the wireframe.
    viewconeLine_.setCoordRefFloat(verts);

    // set up the Shape3D for holding the viewconeLine_
    viewconeLineS3D_= new Shape3D();
    viewconeLineApp_ = new Appearance();

    // set up the polygonattributes for the line appearance
    pa_ = new PolygonAttributes(PolygonAttributes.POLYGON_LINE,
                                PolygonAttributes.CULL_NONE,
                                0);
    viewconeLineApp_.setPolygonAttributes(pa_);

    lineColAttr_ = new ColoringAttributes();
    lineColAttr_.setColor(new Color3f(0.4f, 0.4f, 0.4f));
    // Needed so setWireFrameColor works while live.
    lineColAttr_.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

    viewconeLineApp_.setColoringAttributes(lineColAttr_);

    viewconeLineS3D_.setAppearance(viewconeLineApp_);
    viewconeLineS3D_.addGeometry(viewconeLine_);

    // update coords of viewconeTriangleArray and viewconeLine_
    viewconeTriangleArray_.updateData(this);
    // The updater is empty because verts has already been edited. These calls only signal Java 3D
    // that the shared data changed.
    viewconeLine_.updateData(this);

    // add viewconeAngletransform group
    viewconeAngleTG_ = new TransformGroup();
    // Required for setAngle to replace the tilt while live.
    viewconeAngleTG_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    mainBG.addChild(viewconeAngleTG_);

    // rotate the viewcone -90 degrees around the y-axis
    Transform3D rotate = new Transform3D();
    // rotY(-90°) maps the cone axis (1,0,0) to (0,0,1), so the cone points along +z of the tilt
    // group.
    rotate.rotY(-90.0*(Math.PI/180.0));
    viewconeTG_ = new TransformGroup(rotate);
    viewconeAngleTG_.addChild(viewconeTG_);

    // add viewcone Switch to rotation transform group
    viewconeSwitch_ = new Switch(Switch.CHILD_ALL);
    // Write and extend capabilities let setVisible, addToViewConeSwitch and addLineOfSight work on
    // a live switch.
    viewconeSwitch_.setCapability(Switch.ALLOW_SWITCH_WRITE);
    viewconeSwitch_.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
    viewconeSwitch_.setCapability(Switch.ALLOW_CHILDREN_WRITE);

    // The faces become child 0 and the lines child 1. Nodes added later follow them, and
    // setVisible toggles all of them together.
    viewconeSwitch_.addChild(viewconeS3D_);
    viewconeSwitch_.addChild(viewconeLineS3D_);

    //add the switch to the transform group
    viewconeTG_.addChild(viewconeSwitch_);

    Appearance appearance = new Appearance();
    TransparencyAttributes transpAtt = new TransparencyAttributes();
    transpAtt.setTransparencyMode( TransparencyAttributes.BLENDED);

    transpAtt.setTransparency(TRANSPARENCY);
    appearance.setTransparencyAttributes(transpAtt);

    // make the view cone faces visible from both sides
    PolygonAttributes polyAtt = new PolygonAttributes();
    // With no culling, the winding of the side triangles does not matter.
    polyAtt.setCullFace(PolygonAttributes.CULL_NONE);

    appearance.setPolygonAttributes(polyAtt);

    // View cones normally are grey so define the attributes here, they may change
    // later.
    Color3f colour = GREY;

    // They may be color coded otherwise
    if (colorCodedIntersections){
       // The flag is always true here, so the faces always start green. Calling
       // setColorCodedIntersections later does not recolour anything.
       colour = GREEN;
    }

    facesColAttr = new ColoringAttributes(colour, ColoringAttributes.NICEST);
    // Lets setColor change the faces after the cone is live.
    facesColAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
    appearance.setColoringAttributes(facesColAttr);
    viewconeS3D_.setAppearance(appearance);

    // Must run after viewconeTG_ exists, since the clip node is attached to it.
    createViewConeModelClip();
}

/**
 * Set the total viewing angle of the viewcone.
 * @param angle
 */
public void setViewingAngle(float angle)
{
    viewCone.setViewingAngle(angle);
    // Builds the geometry from the value ViewCone stores, not the raw argument, so the two stay in
    // step.
    calculateNewWidth(viewCone.getViewingAngle());
}

/**
 * Get the total viewing angle of the viewcone.
 * @return The viewing angle (degrees)
 */
public float getViewingAngle(){
    return viewCone.getViewingAngle();
}

/**
 * Set the angle upwards from the horizontal.
 * @param angle
 */
public void setUpperAngle(float angle)
{
    viewCone.setUpperAngle(angle);
    calculateNewUpperPoints(viewCone.getUpperAngle());
}

/**
 * Get the angle upwards from the horizontal.
 * @return The angle (degrees)
 */
public float getUpperAngle(){
    return viewCone.getUpperAngle();
}

/**
 * Set the angle downwards from the horizontal.
 * @param angle
 */
public void setLowerAngle(float angle)
{
    viewCone.setLowerAngle(angle);
    calculateNewLowerPoints(viewCone.getLowerAngle());
}

/**
 * Get the angle downwards from the horizontal.
 * @return The angle (degrees)
 */
public float getLowerAngle(){
    return viewCone.getLowerAngle();
}

/**
 * Set the angle relative to a horizontal.
 * @param angle The angle (degrees).
 */
public void setAngle(float angle)
{
    viewCone.setAngle(angle);
    Transform3D rotateAngle = new Transform3D();
    // Replaces the tilt rather than adding to it. For 30°, the axis (0,0,1) becomes
    // (0,-0.5,0.866).
    rotateAngle.rotX(Math.toRadians(angle));
    viewconeAngleTG_.setTransform(rotateAngle);
}

/**
 * Get the angle relative to a horizontal.
 * @return The angle (degrees).
 */
public float getAngle(){
    return viewCone.getAngle();
}

/**
 * Set if this ViewCone should change colour of ViewCone-Scenegraph intersections.
 * @param colorCodedIntersections True for changing colour.
 */
public void setColorCodedIntersections(boolean colorCodedIntersections){
    // Only affects later intersects calls. The current colour is left as it is.
    this.colorCodedIntersections = colorCodedIntersections;
}

/**
 * Set the colour of the filled view cone
 * @param colour
 */
public void setColor(Color3f colour){
    if (colour == null) {
        System.err.println("RRRRRRRRRRRRRRRRRRRRRRRR");
    }

    // Works on a live scene because of ALLOW_COLOR_WRITE.
    facesColAttr.setColor(colour);
}

/**
 * Get the colour of the filled view cone
 * @return The colour
 */
public Color3f getColor(){

    Color3f colour = new Color3f();

    // Copies into a new object, so callers cannot alter the attribute through the returned value.
    facesColAttr.getColor(colour);

    if (colour == null) {
        Thread.dumpStack();
    }

    return colour;
}

/**
 * Determmine whether a coordinate is inside of the view cone.
 * @param coord Coordinate to check.
 * @return Truth that coordinate is contained.
 */
public boolean isInside(float[] coord){

    // Set up world transform (local to virtual world).
    Matrix4f localToVworld = new Matrix4f();
    localToVworld.setIdentity();

    // getLocalToVworld is only valid on a live node. Otherwise the identity is used and the test
    // runs in the cone's local coordinates.
    if (mainBG.isLive()){

        Transform3D world = new Transform3D();

        mainBG.getLocalToVworld(world);

        world.get(localToVworld);
    }

    viewCone.setWorldTransform(localToVworld);

    return viewCone.isInside(coord);
}

/**
 * Determine whether there an intersection with the scenegraph node.
 * @param type The IntersectionType to check for equivalence.
 * @param node The scenegraph top node for containing geometry being checked.
 * @return The IntersectionType describing intersection details.
 */
public IntersectionType intersects(IntersectionType type, Node node){

    // If no shape, there is no intersection.
    if (node == null){
        // Returns without changing the colour.
        return IntersectionType.NONE;
    }

    // Here is the geometric data for the scene graph node.
    GeometryExtractor geo = GeometryExtractor.extractInWorldSpace(node);
    float[] nodeCoord = geo.getCoords();
    int[] tris = geo.getIndices();

    // Now convert node geometric data to format useful for logic.
    List<Point3f> vertices = new ArrayList<Point3f>();

    // Coordinates come as x,y,z triples. Vertex i feeds the indices in tris.
    for (int i = 0; i < nodeCoord.length; i+=3) {
        vertices.add(new Point3f(nodeCoord[i], nodeCoord[i+1], nodeCoord[i+2]));
    }

    // Set up world transform (local to virtual world).
    Matrix4f localToVworld = new Matrix4f();
    localToVworld.setIdentity();

    Transform3D world = new Transform3D();

    // There is no live check here, so mainBG must be in a live scene before calling this.
    mainBG.getLocalToVworld(world);
    world.get(localToVworld);

    // Set logic part with world matrix.
    viewCone.setWorldTransform(localToVworld);

    // Call logic part to see if red or green.
    IntersectionType coneIn = viewCone.intersects(type, vertices, tris);

    // Any result other than NONE turns the faces red.
    if (colorCodedIntersections){
       if (coneIn == IntersectionType.NONE){
           this.setColor(GREEN);
       }
       else{
           this.setColor(RED);
       }
    }
    return coneIn;
}

public void setWireFrameColor(Color3f colour) {
    lineColAttr_.setColor(colour);
}

/**
 * Clip the ViewCone Model Clip node.
 * @param visible Whether to enable the four side clip planes.
 */
public void clip(boolean visible) {
    if (modelClip != null) {
        // Only the four side planes (indices 2 to 5) are switched. The apex and base planes stay
        // off.
        modelClip.setEnables(new boolean[] {false, false, visible, visible, visible, visible});
    }
}

/**
 * Set the viewcone to be visible
 */
public void setVisible(boolean visible)
{
    int whichChild = Switch.CHILD_NONE;
    if (visible)
        whichChild = Switch.CHILD_ALL;
    viewconeSwitch_.setWhichChild(whichChild);
}

/**
 * Add a node to the viewcone switch.
 */
public void addToViewConeSwitch(Node node){
    try {
        // Adding to a live switch relies on ALLOW_CHILDREN_EXTEND. A failure is logged and the
        // node is left out.
        viewconeSwitch_.addChild(node);
    }
    catch(Exception e){
        System.err.println("Failed to add node: " + node);
        e.printStackTrace();
    }
}

/**
 * Add a line of sight to the viewcone switch, with automatic collision
 * detection against the given branch group if one is given.
 */
public void addLineOfSight(BranchGroup collisionGroup) {
    LineOfSight lineOfSight = new LineOfSight();
    if (collisionGroup != null) {
        new LineOfSightCollisionDetection(lineOfSight, collisionGroup, null).setAutoLineOfSightCollisionDetectionEnabled(true);
    }
    BranchGroup lineOfSightBG = new BranchGroup();
    // Java 3D only accepts BranchGroups as new children of a live group.
    lineOfSightBG.addChild(lineOfSight);
    viewconeSwitch_.addChild(lineOfSightBG);
}

/**
 * Process the mouse event.
 * @param e the mouse event
 */
@Override
public void processMouseEvent(MouseEvent e) {

}

/**
 * Return the branchgroup representing this geometry.
 */
public BranchGroup getBranchGroup(){
    return mainBG;
}

/////////////////////////////////////////////////////////////////////////////
// implement GeometryUpdater Interface; the coordinates are shared by reference
public void updateData(Geometry geo)
{
    // do nothing
}

private void calculateNewUpperPoints(float upperAngle)
{
  // y = tan(upper) / tan(30°) × 10. For 45°, 1 / 0.57735 × 10 = 17.32, the same as length ×
  // tan(45°).
  double radUpperAngle = Math.toRadians(upperAngle);
  double radAngle = Math.toRadians(halfTotalAngle);

  double newTopAside = Math.tan(radUpperAngle) / Math.tan(radAngle) * height;

  p2.y = (float)newTopAside;
  p3.y = (float)newTopAside;
  verts[4] = (float)newTopAside;
  verts[13] = (float)newTopAside;
  verts[16] = (float)newTopAside;
  verts[22] = (float)newTopAside;

  viewconeTriangleArray_.updateData(this);
  viewconeLine_.updateData(this);

  updateClipPlanes();
}

private void calculateNewLowerPoints(float lowerAngle)
{
  // Negated so the lower corners go below the axis. A lower angle of 30° gives y = -10.
  float lowerAngleFloat = lowerAngle*-1;

  double radLowerAngle = Math.toRadians(lowerAngleFloat);
  double radAngle = Math.toRadians(halfTotalAngle);

  double newTopAside = Math.tan(radLowerAngle) / Math.tan(radAngle) * height;

  p1.y = (float)newTopAside;
  p4.y = (float)newTopAside;
  verts[7] = (float)newTopAside;
  verts[34] = (float)newTopAside;
  verts[25] = (float)newTopAside;
  verts[31] = (float)newTopAside;

  viewconeTriangleArray_.updateData(this);
  viewconeLine_.updateData(this);

  updateClipPlanes();
}

/**
 * Update the ViewCone.
 * @param angle
 */
private void calculateNewWidth(float angle)
{

  // The two /2 factors cancel, so z = tan(angle/2) / tan(30°) × width. For 60° this gives ±10; for
  // 90° it gives ±17.32.
  double radAngle = Math.toRadians(angle/2);
  double radHalfTotalAngle = Math.toRadians(halfTotalAngle);

  double newSide = Math.tan(radAngle) / 2 / (Math.tan(radHalfTotalAngle) / 2) * width;

  p1.z = (float)newSide;
  p2.z = (float)newSide;
  p3.z = (float)-newSide;
  p4.z = (float)-newSide;
  verts[8] = (float)newSide;
  verts[35] = (float)newSide;
  verts[5] = (float)newSide;
  verts[14] = (float)newSide;
  verts[17] = (float)-newSide;
  verts[23] = (float)-newSide;
  verts[26] = (float)-newSide;
  verts[32] = (float)-newSide;

  viewconeTriangleArray_.updateData(this);
  viewconeLine_.updateData(this);

  // Only the side planes depend on y and z, so they are the only ones refreshed.
  updateClipPlanes();
}

private void createViewConeModelClip() {

    // Create vector for model clip planes.
    modelClip = new ModelClip();
    modelClip.setCapability(ModelClip.ALLOW_PLANE_WRITE);
    modelClip.setCapability(ModelClip.ALLOW_ENABLE_WRITE);

    boolean[] planeEnables = new boolean[] {
        false, false, false, false, false, false
    };

    // Define six planes of view cone in terms of its wire frame, defined previously above.
    Vector3d n = new Vector3d();
    Vector3d d = new Vector3d();
    Vector4d[] clipPlanes = new Vector4d[6];

    // Store planes as normal and offset.
    // Plane through the apex (x = 0) in local coordinates.
    n.set(-1,0,0);

    // Each plane is stored as (n, -n·p) for a point p on it, so n·x + w = 0 on the plane. Every
    // normal points away from the cone.
    d.set(p0);
    d.negate();

    double dot = n.dot(d);

    clipPlanes[0] = new Vector4d(n.x, n.y, n.z, dot);

    // Plane 0 is x = 0, through the apex, with normal -x.
    modelClip.setPlane(0, clipPlanes[0]);

    // Add base plane of view cone.
    n.set(1,0,0);
    d.set(p2);
    d.negate();
    dot = n.dot(d);

    clipPlanes[1] = new Vector4d(n.x, n.y, n.z, dot);
    // Plane 1 is x = 17.3205, so w = -17.3205.
    modelClip.setPlane(1, clipPlanes[1]);

    // Add side surface (negative z) of view cone.
    Vector3d v1 = new Vector3d();
    Vector3d v2 = new Vector3d();
    v1.sub(new Point3d(p4), new Point3d(p0));
    v2.sub(new Point3d(p3), new Point3d(p0));        

    // This cross order gives an outward normal: (-0.5, 0, -0.866) for the default cone. Swapping
    // the operands flips which side the plane keeps. The plane passes through the apex, so w = 0
    // while p0 is at the origin.
    n.cross(v2, v1);
    n.normalize();

    d.set(p4);
    d.negate();

    dot = n.dot(d);

    clipPlanes[2] = new Vector4d(n.x, n.y, n.z, dot);
    modelClip.setPlane(2, clipPlanes[2]);

    // Add side surface (positive z) of view cone.
    v1.sub(new Point3d(p1), new Point3d(p0));
    v2.sub(new Point3d(p2), new Point3d(p0));

    // Outward normal (-0.5, 0, 0.866) for the default cone.
    n.cross(v1, v2);
    n.normalize();

    d.set(p1);
    d.negate();

    dot = n.dot(d);

    clipPlanes[3] = new Vector4d(n.x, n.y, n.z, dot);
    modelClip.setPlane(3, clipPlanes[3]);

    // Add top surface (positive y) of view cone.
    v1.sub(new Point3d(p2), new Point3d(p0));
    v2.sub(new Point3d(p3), new Point3d(p0));

    // Outward normal (-0.5, 0.866, 0) for the default cone.
    n.cross(v1, v2);
    n.normalize();

    d.set(p2);
    d.negate();

    dot = n.dot(d);

    clipPlanes[4] = new Vector4d(n.x, n.y, n.z, dot);
    modelClip.setPlane(4, clipPlanes[4]);

    // Add bottom surface (negative y) of view cone.
    v1.sub(new Point3d(p1), new Point3d(p0));
    v2.sub(new Point3d(p4), new Point3d(p0));

    // Outward normal (-0.5, -0.866, 0) for the default cone.
    n.cross(v2, v1);
    n.normalize();

    d.set(p1);
    d.negate();

    dot = n.dot(d);

    clipPlanes[5] = new Vector4d(n.x, n.y, n.z, dot);
    modelClip.setPlane(5, clipPlanes[5]);

    // Set all planes to be off.
    modelClip.setEnables(planeEnables);

    // Influence the whole scene.
    modelClip.setInfluencingBounds(new BoundingSphere(
                                        new Point3d(),
                                        Double.POSITIVE_INFINITY));

    // Attach the ModelClip node to the ViewCone transform group.
    viewconeTG_.addChild(modelClip);
}

/**
 * Update ModelClip planes based on change to ViewCone.
 */
private void updateClipPlanes(){

    // Planes not defined yet, so return without error.
    if (modelClip == null){
        return;
    }

    // Temporary variables.
    Vector3d n = new Vector3d();
    // Planes 0 and 1 are left as they are, because no method changes any x coordinate.
    Vector3d d = new Vector3d();
    Vector4d currentPlane = new Vector4d();
    Vector3d p4p0 = new Vector3d();
    Vector3d p3p0 = new Vector3d();

    // Side surface (negative z) of view cone.
    p4p0.sub(new Point3d(p4), new Point3d(p0));
    p3p0.sub(new Point3d(p3), new Point3d(p0));        

    // Cross orders must match createViewConeModelClip, or the normals flip.
    n.cross(p3p0, p4p0);
    n.normalize();

    d.set(p4);
    d.negate();

    double dot = n.dot(d);

    modelClip.getPlane(2, currentPlane);

    Vector4d newBottomPlane = new Vector4d(n.x,
                                         n.y,
                                         n.z,
                                         dot);

    modelClip.setPlane(2, newBottomPlane);

    // Side surface (positive z) of view cone.
    p4p0.sub(new Point3d(p1), new Point3d(p0));
    p3p0.sub(new Point3d(p2), new Point3d(p0));

    n.cross(p4p0, p3p0);
    n.normalize();

    d.set(p1);
    d.negate();

    dot = n.dot(d);

    modelClip.getPlane(3, newBottomPlane);

    Vector4d newTopPlane = new Vector4d(n.x,
                                         n.y,
                                         n.z,
                                         dot);

    modelClip.setPlane(3, newTopPlane);

    // Top surface (positive y) of view cone.
    p4p0.sub(new Point3d(p2), new Point3d(p0));
    p3p0.sub(new Point3d(p3), new Point3d(p0));

    n.cross(p4p0, p3p0);
    n.normalize();

    d.set(p2);
    d.negate();

    dot = n.dot(d);

    modelClip.getPlane(4, newTopPlane);

    Vector4d newPosYPlane = new Vector4d(n.x,
                                         n.y,
                                         n.z,
                                         dot);

    modelClip.setPlane(4, newPosYPlane);

    // Bottom surface (negative y) of view cone.
    p4p0.sub(new Point3d(p1), new Point3d(p0));
    p3p0.sub(new Point3d(p4), new Point3d(p0));

    n.cross(p3p0, p4p0);
    n.normalize();

    d.set(p1);
    d.negate();

    dot = n.dot(d);

    modelClip.getPlane(5, newPosYPlane);

    Vector4d newNegYPlane = new Vector4d(n.x,
                                         n.y,
                                         n.z,
                                         dot);

    modelClip.setPlane(5, newNegYPlane);
}
}
