package no.zenriro.hvrc.utils.j3d.geometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * A cylinder shaft with a cone at each end along Y, centered on the origin. update resizes it by
 * transforms rather than rebuilding it.
 */
public class TwoHeadedArrow3D extends BranchGroup implements TwoHeadedArrow {

  private Cone downCone;
  private TransformGroup scaleDownConeTG, translateDownConeTG;
  private Cone upCone;
  private TransformGroup scaleUpConeTG, translateUpConeTG;
  private Cylinder cylinder;
  private TransformGroup scaleCylinderTG;
  private Appearance appearance;
  private Transform3D t3D = new Transform3D();
  private Vector3f v3f = new Vector3f();
  private Vector3d v3d = new Vector3d();
  /**
   * These are the constructor's values; update scales relative to them.
   */
  private float initRadius, initCylLength, cylinderRadiusEndConesRadiusRatio, cylinderRadiusEndConesHeightRatio;

  /**
   * @param radius Radius of the cylinder
   * @param height Height of the cylinder
   */
  public TwoHeadedArrow3D(float radius, float height) {
    this(radius, height, 2.0f, 3.0f);
  }

  /**
   * @param radius Radius of the cylinder
   * @param height Height of the cylinder
   * @param cylinderRadiusEndConesRadiusRatio Radius scale factor for the conical ends
   * @param cylinderRadiusEndConesHeightRatio Ratio between the height of the cone as a multiple of the radius
   */
  public TwoHeadedArrow3D(float radius, float height, float cylinderRadiusEndConesRadiusRatio, float cylinderRadiusEndConesHeightRatio) {
    this.cylinderRadiusEndConesRadiusRatio = cylinderRadiusEndConesRadiusRatio;
    this.cylinderRadiusEndConesHeightRatio = cylinderRadiusEndConesHeightRatio;

    this.initRadius = radius;

    // The downward oriented prism on the root tail end
    v3f.set(0.0f, -(height/2 - radius*(cylinderRadiusEndConesHeightRatio/2)), 0.0f);
    t3D.set(v3f);
    translateDownConeTG = new TransformGroup(t3D);
    translateDownConeTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // The translation was already copied into translateDownConeTG, so t3D can be reused to flip
    // this cone to point down.
    t3D.rotX(Math.PI);
    TransformGroup rotateDownConeTG = new TransformGroup(t3D);

    // Scale filter for the downward oriented prism, child of rotate TG
    scaleDownConeTG = new TransformGroup();
    scaleDownConeTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    // The up oriented prism on the root head end
    v3f.set(0.0f, height/2 - radius*(cylinderRadiusEndConesHeightRatio/2), 0.0f);
    t3D.set(v3f);
    translateUpConeTG = new TransformGroup(t3D);
    translateUpConeTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    // Scale filter for the up oriented prism, child of translate TG
    scaleUpConeTG = new TransformGroup();
    scaleUpConeTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    // Scale for the cyclinder
    scaleCylinderTG = new TransformGroup();
    scaleCylinderTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    // Create the cones and the cylinder
    downCone = new Cone(radius * cylinderRadiusEndConesRadiusRatio, radius * cylinderRadiusEndConesHeightRatio, 64, null);
    upCone = new Cone(radius * cylinderRadiusEndConesRadiusRatio, radius * cylinderRadiusEndConesHeightRatio, 64, null);
    // The shaft is built at unit length and scaled in Y to height minus two cone heights:
    // 2 - 2*3*0.1 = 1.4, so the shaft spans ±0.7 and meets the cone bases. The Y scale is 0 when
    // height equals 2*ratio*radius.
    initCylLength = 1.0f;
    cylinder = new Cylinder(radius, initCylLength, 64, null);
    v3d.set(1.0, height - 2 * cylinderRadiusEndConesHeightRatio * radius, 1.0);
    t3D.setIdentity();
    t3D.setScale(v3d);
    scaleCylinderTG.setTransform(t3D);

    // Create the graph
    scaleCylinderTG.addChild(cylinder);
    addChild(scaleCylinderTG);

    scaleDownConeTG.addChild(downCone);
    rotateDownConeTG.addChild(scaleDownConeTG);

    translateDownConeTG.addChild(rotateDownConeTG);
    addChild(translateDownConeTG);

    // Add the up oriented prism to the translate TG
    scaleUpConeTG.addChild(upCone);
    translateUpConeTG.addChild(scaleUpConeTG);
    addChild(translateUpConeTG);
  }

  public BranchGroup getBranchGroup() { return this; }

  /**
   * @param radius Radius of the cylinder
   * @param height Height of the cylinder
   */
  @Override
  public void update(float radius, float height) {
    // initRadius is the divisor, so a constructor radius of 0 gives an infinite scale.
    float sc = radius / initRadius;
    // For example, radius 0.1 and height 3 against the unit initCylLength give (3-0.6)/1 = 2.4.
    float cylScY = (height - 2 * cylinderRadiusEndConesHeightRatio * radius) / initCylLength;

    // Scale cylinder
    v3f.set(sc, cylScY, sc);
    v3d.set(v3f);
    t3D.setIdentity();
    t3D.setScale(v3d);
    scaleCylinderTG.setTransform(t3D);

    // Scale cones
    t3D.setIdentity();
    // Replaces the whole matrix with a uniform scale, reused by both cones.
    t3D.set(sc);
    scaleDownConeTG.setTransform(t3D);
    scaleUpConeTG.setTransform(t3D);

    // The down oriented prism on the root tail end
    v3f.set(0.0f, -(height/2 - radius*(cylinderRadiusEndConesHeightRatio/2)), 0.0f);
    t3D.set(v3f);
    translateDownConeTG.setTransform(t3D);

    // The up oriented prism on the root head end
    v3f.set(0.0f, height/2 - radius*(cylinderRadiusEndConesHeightRatio/2), 0.0f);
    t3D.set(v3f);
    translateUpConeTG.setTransform(t3D);
  }

  public void setColor(Color3f color) {
    // Does nothing until an appearance is set. The appearance must carry ColoringAttributes.
    if (getAppearance() != null)
      getAppearance().getColoringAttributes().setColor(color);
  }
  
  /**
   * One shared appearance goes on all three parts.
   */
  public void setAppearance(Appearance app) {
    this.appearance = app;
    downCone.setAppearance(app);
    upCone.setAppearance(app);
    cylinder.setAppearance(app);
  }

  public Appearance getAppearance() {
    return appearance;
  }

}
