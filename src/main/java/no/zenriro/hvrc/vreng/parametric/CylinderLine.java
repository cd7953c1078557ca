package no.zenriro.hvrc.vreng.parametric;

import java.awt.Color;

import no.zenriro.hvrc.parametric.j3d.J3DParametricObject;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/** A cylinder line 
 *@see CylinderLineBeanInfo
 */
public class CylinderLine extends BranchGroup implements J3DParametricObject {

  /** The first end point of the cylinder line */
  private Vec3 p1 = new Vec3( -1, 0, 0);

  /** The second end point of the cylinder line */
  private Vec3 p2 = new Vec3( 1, 0, 0);

  /** The cylinder line's appearance (only colour) */
  private Appearance appearance = new Appearance();

  /** The cylinder transform group that does the transformation */
  private TransformGroup rotPosScaleTG;

  /** The cylinder line radius */
  private float radius = 0.1f;

  /** Create a cylinder line with standard parameters */
  public CylinderLine() {
    setCapability( BranchGroup.ALLOW_DETACH);

    Material mat = new Material();
    mat.setCapability( Material.ALLOW_COMPONENT_WRITE); // allow colour changes
    appearance.setMaterial( mat);

    // create a cylinder with radius 1 and length 1
    Cylinder cyl = new Cylinder( 1f, 1f, appearance);

    // create rotation, position and scale transform group for the cylinder
    rotPosScaleTG = SGUtils.createTransformGroup(
        new Mat4(), 
        new Node[] { cyl });
    addChild( rotPosScaleTG);

    // Sets the first transform; without it the unit cylinder would show unscaled until a setter is
    // called.
    update();
  }

  /** Set the end points
   * @param p1 The first end point
   * @param p2 The second end point
   */
  public void setP1P2( Vec3 p1, Vec3 p2) {
    // The values are copied into the fields, so later changes to the caller's vectors do not move
    // the line.
    this.p1.set( p1);
    this.p2.set( p2);
    update();
  }

  /** Set a new first end point
   * @param p1 The new end point
   */
  public void setP1( Vec3 p1) {
    this.p1.set( p1);
    update();
  }

  /** Get the first end point
   * @return The end point
   */
  public Vec3 getP1() {
    // A copy is returned so that callers cannot move the line without going through update().
    Vec3 v = new Vec3( p1);
    return v;
  }

  /** Set a new second end point
   * @param p2 The new end point
   */
  public void setP2( Vec3 p2) {
    this.p2.set( p2);
    update();
  }

  /** Get the second end point
   * @return The end point
   */
  public Vec3 getP2() {
    Vec3 v = new Vec3( p2);
    return v;
  }

  /** Set the radius of the cylinder line
   * @param radius The radius
   */
  public void setRadius( float radius) {
    this.radius = radius;
    update();
  }

  /** Get the radius of the cylinder line
   * @return The radius
   */
  public float getRadius() {
    return radius;
  }

  /** Set the color of the cylinder line
   * @param color The new color
   */
  public void setColor( Color color) {
    // Once the line is live this needs the ALLOW_COMPONENT_WRITE capability set in the
    // constructor.
    appearance.getMaterial().setDiffuseColor( new Color3f(color.getColorComponents(null)));
  }

  /** Get the color of the cylinder line
   * @return The color
   */
  public Color getColor() {
    Color3f c = new Color3f();
    appearance.getMaterial().getDiffuseColor( c);
    return new Color(c.x, c.y, c.z);
  }

  /** Update the internal transform group so that the cylinder line is 
   * correctly transformed. (Notice that the cylinder is created with radius 1
   * and length 1).
   */
  private void update() {
    rotPosScaleTG.setTransform( calculateTransform());
  }

  /** Calculate the transformation of the internal transform group that 
   * will transform the cylinder to the desired line.
   * @return The transformation
   */
  private Transform3D calculateTransform() {
    Point3d x1 = new Point3d( p1);
    Point3d x2 = new Point3d( p2);

    double length = x1.distance( x2);
    // A line with (almost) zero length is hidden by scaling it to nothing.
    if (length < 0.0001) {
      return new Mat4().scale( 0);
    }

    // create a rotation of -90 degrees around x-axis
    Transform3D r = new Transform3D();
    // The Cylinder runs along y; after this rotation, +y points along -z.
    r.rotX( -Math.PI / 2);

    // create a scale transform
    Transform3D s = new Transform3D();
    s.setScale( new Vector3d( radius, length, radius));

    // the cylinder is 1 unit long and symmetric around origo; move it
    // so that it starts at [0,0,0] and ends at [0,1,0].
    Transform3D d = new Transform3D();
    d.set( new Vector3d( 0, 0.5, 0));

    // create a rotation transform that will rotate the z-axis to point 
    // from x1 to x2. Use the lookAt() method in Transform3D to get 
    // this rotation and invert the result.
    Vector3d up = new Vector3d( 0, 1, 0);
    Vector3d dir = new Vector3d( x2);
    dir.sub( x1);
    dir.normalize();
    Transform3D lookAt = new Transform3D();
    // Within about 26 degrees of vertical (|cos| > 0.9), the z axis is used as up instead.
    if (Math.abs( dir.dot( up)) > 0.9) {
      // lookAt does not work when the direction and the up vectors are
      // parallel
      lookAt.lookAt( x2, x1, new Vector3d( 0, 0, 1));
    } else {
      lookAt.lookAt( x2, x1, up);
    }
    // The inverted view transform puts the origin at p2 and local -z toward p1, so the cylinder
    // spans from p2 to p1.
    lookAt.invert();

    // add all the transform together
    Transform3D t = new Transform3D();
    // Applied right to left: d shifts y to 0..1, s scales to radius and length, r turns it onto
    // -z, and lookAt places it. Example: p1 (-1,0,0), p2 (1,0,0) and radius 0.1 give a cylinder 2
    // long with radius 0.1 along x.
    t.mul( lookAt);
    t.mul( r);
    t.mul( s);
    t.mul( d);

    return t;
  }

  public BranchGroup getBranchGroup() {
    return this;
  }

} // CylinderLine
