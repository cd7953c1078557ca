package no.zenriro.hvrc.utils.j3d.geometry;

import java.util.Iterator;

import no.zenriro.hvrc.utils.j3d.appearance.AlwaysVisibleAppearance;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * A cylinder shape with two conical ends. The ends are part of a prism and it is solid.
 *
 */
public class TwoHeadedArrow3DAlwaysVisible extends BranchGroup implements TwoHeadedArrow {

  private Cone downCone;
  private TransformGroup scaleDownConeTG, translateDownConeTG;
  private Cone upCone;
  private TransformGroup scaleUpConeTG, translateUpConeTG;
  private Cylinder cylinder;
  private TransformGroup scaleCylinderTG;
  /**
   * Supplies both the front and the back appearance. The parts share them, so one color change
   * affects all parts.
   */
  private final AlwaysVisibleAppearance appearance = new AlwaysVisibleAppearance();
  private Transform3D t3D = new Transform3D();
  private Vector3f v3f = new Vector3f();
  private Vector3d v3d = new Vector3d();
  private float initRadius, initCylLength, cylinderRadiusEndConesRadiusRatio, cylinderRadiusEndConesHeightRatio;

  /**
   * 
   * @param radius Radius of the cylinder
   * @param height Height of the cylinder
   */
  public TwoHeadedArrow3DAlwaysVisible(float radius, float height) {
    this(radius, height, 2.0f, 3.0f);
  }

  /**
   * 
   * @param radius Radius of the cylinder
   * @param height Height of the cylinder
   * @param cylinderRadiusEndConesRadiusRatio Radius scale factor for the conical ends
   * @param cylinderRadiusEndConesHeightRatio Ratio between the height of the cone as a multiple of the radius
   */
  public TwoHeadedArrow3DAlwaysVisible(float radius, float height, float cylinderRadiusEndConesRadiusRatio, float cylinderRadiusEndConesHeightRatio) {
    // Depth testing is kept unless skipDepthTest is given.
    this(radius, height, cylinderRadiusEndConesRadiusRatio, cylinderRadiusEndConesHeightRatio, false);
  }

  public TwoHeadedArrow3DAlwaysVisible(float radius, float height, float cylinderRadiusEndConesRadiusRatio, float cylinderRadiusEndConesHeightRatio, boolean skipDepthTest) {
    this.cylinderRadiusEndConesRadiusRatio = cylinderRadiusEndConesRadiusRatio;
    this.cylinderRadiusEndConesHeightRatio = cylinderRadiusEndConesHeightRatio;

    this.initRadius = radius;

    // The downward oriented prism on the root tail end
    v3f.set(0.0f, -(height/2 - radius*(cylinderRadiusEndConesHeightRatio/2)), 0.0f);
    t3D.set(v3f);
    translateDownConeTG = new TransformGroup(t3D);
    translateDownConeTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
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
    initCylLength = height - 2 * cylinderRadiusEndConesHeightRatio * radius;
    // An exactly zero shaft length would make update divide by zero, so a tiny length is used
    // instead.
    if (initCylLength == 0)
      initCylLength = 0.0009999871f;

    cylinder = new Cylinder(radius, initCylLength, 64, null);
    // Each part also gets a group of sortable copies. These sit beside the original under the same
    // scale TransformGroup, so both follow update.
    BranchGroup backDownConeBG1 = SortableShape.toGroupOfSortableShapes(downCone, 99999);
    BranchGroup backUpConeBG = SortableShape.toGroupOfSortableShapes(upCone, 99999);
    BranchGroup backCylinderBG = SortableShape.toGroupOfSortableShapes(cylinder, 99999);

    // Create the graph

    scaleCylinderTG.addChild(cylinder);
    scaleCylinderTG.addChild(backCylinderBG);
    // skipDepthTest applies only to the copies; the original primitives keep normal depth testing.
    SortableShape.setSkipDepthTest(backCylinderBG, skipDepthTest);
    addChild(scaleCylinderTG);

    scaleDownConeTG.addChild(downCone);
    scaleDownConeTG.addChild(backDownConeBG1);
    SortableShape.setSkipDepthTest(backDownConeBG1, skipDepthTest);
    rotateDownConeTG.addChild(scaleDownConeTG);

    translateDownConeTG.addChild(rotateDownConeTG);
    addChild(translateDownConeTG);

    // Add the up oriented prism to the translate TG
    scaleUpConeTG.addChild(upCone);
    scaleUpConeTG.addChild(backUpConeBG);
    SortableShape.setSkipDepthTest(backUpConeBG, skipDepthTest);
    translateUpConeTG.addChild(scaleUpConeTG);
    addChild(translateUpConeTG);

    // Must run after the graph is built, since it walks the scale TransformGroups' children.
    applyAppearances();
  }

  public BranchGroup getBranchGroup() { return this; }

  /**
   * 
   * @param radius Radius of the cylinder
   * @param height Height of the cylinder
   */
  @Override
  public void update(float radius, float height) {
    float sc = radius / initRadius;
    // initCylLength is never 0 here, because of the constructor's substitute length.
    float cylScY = (height - 2 * cylinderRadiusEndConesHeightRatio * radius) / initCylLength;

    // Scale cylinder
    v3f.set(sc, cylScY, sc);
    v3d.set(v3f);
    t3D.setIdentity();
    t3D.setScale(v3d);
    scaleCylinderTG.setTransform(t3D);

    // Scale cones
    t3D.setIdentity();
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

  @Override
  public void setColor(Color3f color) {
    // Both appearances get the color so front and back match. Each needs ColoringAttributes.
    getFrontAppearance().getColoringAttributes().setColor(color);
    getBackAppearance().getColoringAttributes().setColor(color);
  }

  private void applyAppearances() {
    applyAppearanceToChildren(scaleCylinderTG);
    applyAppearanceToChildren(scaleDownConeTG);
    applyAppearanceToChildren(scaleUpConeTG);
  }

  /**
   * Sortable copies take the back appearance and primitives the front one. Primitive is a Group,
   * so it must be tested before the recursion case or its inner shapes would get no appearance.
   */
  private void applyAppearanceToChildren(Group group) {
    Iterator<?> it = group.getAllChildren();
    while (it.hasNext()) {
      Object child = it.next();
      if (child instanceof SortableShape) {
        ((SortableShape)child).setAppearance(appearance.getBackAppearance());
      } else if (child instanceof Primitive) {
        ((Primitive)child).setAppearance(appearance.getFrontAppearance());
      } else if (child instanceof Group)
        applyAppearanceToChildren((Group)child);
    }
  }

  public Appearance getFrontAppearance() {
    return appearance.getFrontAppearance();
  }

  public Appearance getBackAppearance() {
    return appearance.getBackAppearance();
  }

}
