/*
 * Keeps one unit Cylinder under a fixed TransformGroup and root BranchGroup. Each set stores
 * radius, height, position and direction, then calls update. update rebuilds the Cylinder only
 * when the clamped division counts change, keeping its appearance, and always rewrites the
 * transform.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;

public class ResizableCylinder {

  private final Vec3 position = new Vec3();
  private final Vec3 direction = new Vec3(0, 1, 0);
  private float radius = 0.5f;
  private float height = 1;
  /**
   * Starting at -1 makes the constructor's update see a change and build the first real cylinder;
   * the short set forms pass these back to keep the current tessellation.
   */
  private int xdivision = -1, ydivision = -1;
  private Cylinder cylinder = new Cylinder(1, 1, Cylinder.GENERATE_NORMALS | Cylinder.GENERATE_TEXTURE_COORDS, null);
  private final TransformGroup tg = SGUtils.createTransformGroup(new Mat4(), SGUtils.wrapInBrancGroup(cylinder));
  private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);

  public ResizableCylinder() {
    update(15, 1);
  }

  public void set(float radius, Vec3 p1, Vec3 p2) { set(radius, p1, p2, xdivision, ydivision); }
  public void set(float radius, Vec3 p1, Vec3 p2, int xdivision, int ydivision) {
    this.radius = radius;
    height = p2.distance(p1);
    position.set(p1);
    // When p1 equals p2 the height is 0 and the previous direction is kept rather than normalizing
    // a zero vector; p1=(0,0,0), p2=(0,3,4) gives height 5 and direction (0,0.6,0.8).
    if (height > 0)
      direction.sub_(p2, p1).normalize_();
    update(xdivision, ydivision);
  }

  public void set(float radius, Vec3 position, Vec3 direction, float height) { set(radius, position, direction, height, xdivision, ydivision); }
  public void set(float radius, Vec3 position, Vec3 direction, float height, int xdivision, int ydivision) {
    this.radius = radius;
    this.height = height;
    this.position.set(position);
    this.direction.set_(direction).normalize_();
    update(xdivision, ydivision);
  }

  public void setAppearance(Appearance app) {
    cylinder.setAppearance(app);
  }

  public Appearance getAppearance() {
    return cylinder.getAppearance();
  }

  public BranchGroup getRootBG() {
    return rootBG;
  }

  private void update(int xdivision, int ydivision) {
    // Counts below 1 are clamped, so divisions of 0 and -5 build a 1 by 1 cylinder.
    int xdiv = Math.max(1, xdivision);
    int ydiv = Math.max(1, ydivision);
    if (this.xdivision != xdiv || this.ydivision != ydiv) {
      this.xdivision = xdiv;
      this.ydivision = ydiv;
      Appearance app = cylinder.getAppearance();
      cylinder = new Cylinder(1, 1, Cylinder.GENERATE_NORMALS | Cylinder.GENERATE_TEXTURE_COORDS, xdiv, ydiv, app);
      // Appearance write access lets setAppearance still change the new shapes once the graph is
      // live.
      for (int i=0; i<cylinder.numChildren(); i++)
        cylinder.getShape(i).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      tg.removeAllChildren();
      tg.addChild(SGUtils.wrapInBrancGroup(cylinder));
    }
    // The scale fits the unit cylinder to radius and height, and the half-height shift along its
    // axis keeps position at an end rather than at the middle.
    tg.setTransform(
      new Mat4().
        translate(position).
        mul_(new Mat4().lookAtDir(direction).invert_()).
        rotateEuler((float)Math.PI/2, 0, 0).
        translate(0, -height/2, 0).
        scale(radius, height, radius));
  }

}
