package no.zenriro.hvrc.utils.j3d.sort;

import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.geometry.Primitive;

/**
 * A Shape3D that has a sort value and a depth test flag.
 * 
 */
public class SortableShape extends Shape3D {

  /** The sort value of this Shape3D. */
  private int sortValue = 0;

  /**
   * If true the depth test is skipped for this Shape3D. In other words this
   * Shape is always drawn, even if obscured by other Shape3Ds.
   */
  private boolean skipDepthTest = false;

  /**
   * Create empty SortableShape3D with the default sort value.
   */
  public SortableShape() {
    // The sort value stays 0 and the depth test is not skipped, as with every constructor that
    // takes no sort value.
    super();
  }

  /**
   * Create a SortableShape3D with a single geometry component and the default
   * sort value.
   * 
   * @param geometry
   *          the geometry component
   */
  public SortableShape(Geometry geometry) {
    super(geometry);
  }

  /**
   * Create a SortableShape3D with a single geometry component and an appearance
   * with the default sort value.
   * 
   * @param geometry
   *          the geometry component.
   * @param appearance
   *          the appearance component.
   */
  public SortableShape(Geometry geometry, Appearance appearance) {
    super(geometry, appearance);
  }

  /**
   * Create empty SortableShape3D with the specified sort value.
   * 
   * @param sortValue the sort value to set this Shape3D to.
   */
  public SortableShape(int sortValue) {
    super();
    this.sortValue = sortValue;
  }

  /**
   * Create a SortableShape3D with a single geometry component and the sort
   * value.
   * 
   * @param geometry
   *          the geometry component.
   * @param sortValue
   *          the sort value to set this Shape3D to.
   */
  public SortableShape(Geometry geometry, int sortValue) {
    super(geometry);
    this.sortValue = sortValue;
  }

  /**
   * Create a SortableShape3D with a single geometry component and an appearance
   * with the specified sort value.
   * 
   * @param geometry
   *          the geometry component.
   * @param appearance
   *          the appearance component.
   * @param sortValue
   *          the sort value to set this Shape3D to.
   */
  public SortableShape(Geometry geometry, Appearance appearance, int sortValue) {
    super(geometry, appearance);
    this.sortValue = sortValue;
  }

  /**
   * Set the sort value of this Shape3D.
   * 
   * @param sortValue
   *          the sort value to set this Shape3D to.
   * @return this object.
   */
  public SortableShape setSortValue(int sortValue) {
    // Returns this so the call can be chained after construction.
    this.sortValue = sortValue;
    return this;
  }

  /**
   * Return the sort value of this Shape3D.
   * 
   * @return the sort value of this Shape3D.
   */
  public int getSortValue() {
    return sortValue;
  }

  /**
   * Return true if the depth test is skipped for this Shape. In other words
   * whether or not this Shape is always drawn, even if obscured by other
   * Shape3Ds.
   * 
   * @return true if this Shape is always drawn, even if obscured by other
   *         Shape3Ds.
   */
  public boolean getSkipDepthTest() {
    return skipDepthTest;
  }

  /**
   * Set whether or not this Shape is always drawn, even if obscured by other
   * Shape3Ds.
   * 
   * @param skipDepthTest
   *          whether or not to always draw this shape, even if obscured by
   *          other Shape3Ds.
   */
  public void setSkipDepthTest(boolean skipDepthTest) {
    this.skipDepthTest = skipDepthTest;
  }

  /**
   * Convert the specified Primitive to a BranchGroup containing SortableShape
   * 3Ds with the specified sort value and return it (one Shape3D for each
   * visual/geometry node of the Primitive).
   * 
   * @param primitive
   *          Primitive object (Box, Cylinder, Sphere or Cone).
   * @param sortValue
   *          the sort value that the returned BranchGroup should be set to.
   * @return BranchGroup containing SortableShape3Ds with the specified sort
   *         value.
   */
  public static BranchGroup toGroupOfSortableShapes(Primitive primitive, int sortValue) {
    BranchGroup g = SGUtils.createBranchGroup();
    // Parts are read by index until getShape returns null. At most 100 parts are converted, so a
    // primitive with more parts stops at 100.
    for (int i = 0; i < 100; i++) {
      Shape3D shape = primitive.getShape(i);
      if (shape == null) {
        break;
      } else {
        // Create a SortableShape with the same geometry(ies) and appearance as
        // the shape just retrieved
        SortableShape s = new SortableShape();
        // Every geometry of the part is carried over in order, not just the first.
        for (int j = 0; j < shape.numGeometries(); j++) {
          s.addGeometry(shape.getGeometry(j));
        }
        // Skip depth test is left false here. Use setSkipDepthTest(Group, boolean) on the returned
        // group to change it.
        s.setAppearance(shape.getAppearance());
        s.setSortValue(sortValue);

        g.addChild(s);
      }
    }

    // The primitive is not added to the returned group; only the new shapes are.
    return g;
  }

  /**
   * Recurse through specified Group and set SortableShape3D nodes found therein
   * to specified value of skip depth test.
   * 
   * @param g
   *          the group to recurse.
   * @param skip
   *          whether to skip depth test.
   */
  public static void setSkipDepthTest(Group g, boolean skip) {
    // Only SortableShape nodes change. Other leaves are ignored, and each Group child is searched
    // depth-first. An empty group changes nothing.
    for (int i = 0; i < g.numChildren(); i++) {
      Node node = g.getChild(i);
      if (node instanceof SortableShape) {
        ((SortableShape) node).setSkipDepthTest(skip);
      } else if (node instanceof Group) {
        // Recurse through children.
        setSkipDepthTest((Group) node, skip);
      }
    }
  }
}
