/*
 * Keeps one unit-radius Sphere under a fixed TransformGroup and root BranchGroup, placed by
 * translating to position and scaling by radius. Each set stores its inputs and calls update.
 * update rebuilds the Sphere, keeping its appearance, only when the clamped division count
 * changes.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;

public class ResizableSphere {

  private Vec3 position = new Vec3();
  private float radius = 0.1f;
  /**
   * -1 makes the first update build a sphere; the two-argument constructor passes this -1, which
   * clamps to 1.
   */
  private int divisions = -1;
  private Sphere sphere = new Sphere(1, Sphere.GENERATE_NORMALS | Sphere.GENERATE_TEXTURE_COORDS, null);
  private final TransformGroup tg = SGUtils.createTransformGroup(new Mat4(), sphere);
  private final BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);

  public ResizableSphere() { update(3); }
  public ResizableSphere(Vec3 position, float radius) { set(position, radius); }
  public ResizableSphere(Vec3 position, float radius, int numDivisions) { set(position, radius, numDivisions); }

  public void set(Vec3 position, float radius) { set(position, radius, divisions); }
  public void set(Vec3 position, float radius, int numDivisions) {
    this.position.set(position);
    this.radius = radius;
    update(numDivisions);
  }

  public void setAppearance(Appearance app) {
    sphere.setAppearance(app);
  }

  public Appearance getAppearance() {
    return sphere.getAppearance();
  }

  public BranchGroup getRootBG() {
    return rootBG;
  }

  private void update(int numDivisions) {
    int divs = Math.max(1, numDivisions);
    if (divisions != divs) {
      divisions = divs;
      Appearance app = sphere.getAppearance();
      // The stored count is multiplied by 4, so the default constructor's 3 gives 12 divisions and
      // a count of 1 gives 4.
      sphere = new Sphere(1, Sphere.GENERATE_NORMALS | Sphere.GENERATE_TEXTURE_COORDS, divisions*4, app);
      // Appearance write access lets setAppearance change the new shapes after the graph is live.
      for (int i=0; i<sphere.numChildren(); i++)
        sphere.getShape(i).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      tg.removeAllChildren();
      tg.addChild(SGUtils.wrapInBrancGroup(sphere));
    }
    tg.setTransform(new Mat4().translate(position).scale(radius));
  }

}
