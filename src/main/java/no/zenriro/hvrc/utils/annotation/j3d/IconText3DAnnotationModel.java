/*
 * Builds a 3D label for an annotation: the title as extruded text centered on the origin with a
 * white material, and, to its left, the annotation type's icon text in the type's color over a
 * half-transparent black quad. The icon's position is derived from the two text bounding boxes. An
 * OrderedGroup draws the quad before the icon text. The annotation's type string must name an
 * AnnotationType constant, or valueOf throws IllegalArgumentException.
 */
package no.zenriro.hvrc.utils.annotation.j3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Line2D;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationType;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.FontExtrusion;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class IconText3DAnnotationModel extends BranchGroup {

  private static final String iconFont = "Times";
  private static final String titleFont = "";
  private static final int fontSize = 20;

  public IconText3DAnnotationModel(Annotation annotation) {
    setCapability(BranchGroup.ALLOW_DETACH);
    // The extrusion path runs 0.1 along x, so the glyphs are 0.1 units deep.
    Line2D.Float shape = new Line2D.Float(0, 0, 0.1f, 0);
    Font3D font3d = new Font3D(new Font(titleFont, Font.PLAIN, fontSize),
        new FontExtrusion(shape));
    Text3D text3D = new Text3D(font3d, annotation.getTitle());
    text3D.setAlignment(Text3D.ALIGN_CENTER);
    addChild(new Shape3D(text3D, createSafeAppearance()));

    addIcon(annotation, text3D);
  }

  /**
   * Places the icon text in a TransformGroup translated by calculateIconPosition. The background
   * and the text sit in an OrderedGroup, so the background is drawn first.
   */
  private void addIcon(Annotation annotation, Text3D title) {
    AnnotationType annType = AnnotationType.valueOf(annotation.getType());
    String iconText = annType.getIconText();
    Line2D.Float shape = new Line2D.Float(0, 0, 0.1f, 0);
    Font3D font3d = new Font3D(new Font(iconFont, Font.PLAIN, fontSize),
        new FontExtrusion(shape));
    Text3D text3D = new Text3D(font3d, iconText);
    text3D.setAlignment(Text3D.ALIGN_CENTER);
    Vector3d vec = calculateIconPosition(text3D, title);
    Group background = getIconBackGround(text3D);
    Transform3D trans = new Transform3D();
    trans.setTranslation(vec);
    TransformGroup tg = new TransformGroup(trans);
    OrderedGroup group = new OrderedGroup();
    group.addChild(background);
    group.addChild(new Shape3D(text3D, getFontColor(annotation)));
    tg.addChild(group);
    addChild(tg);
  }

  /**
   * White lit material used for the title text.
   */
  private Appearance createSafeAppearance() {
    Appearance safe = new Appearance();
    Material safeMat = new Material();
    safeMat.setDiffuseColor(new Color3f(Color.WHITE.getColorComponents(null)));
    safeMat.setLightingEnable(true);
    safe.setMaterial(safeMat);
    return safe;
  }

  private Appearance getFontColor(Annotation annotation) {
    Appearance safe = new Appearance();
    Material mat = new Material();
    AnnotationType annType = AnnotationType.valueOf(annotation.getType());
    mat.setDiffuseColor(new Color3f(annType.getColor().getColorComponents(null)));
    mat.setLightingEnable(true);
    safe.setMaterial(mat);
    return safe;
  }

  /**
   * Flattens the icon box to its x extent to get the icon width, then returns the title box's
   * lower corner moved left by that width. For example, an icon 12 wide and a title whose lower
   * corner is at x -50 give x -62, keeping the title's lower y and z.
   */
  private Vector3d calculateIconPosition(Text3D icon, Text3D title) {
    BoundingBox iconBBox = new BoundingBox();
    icon.getBoundingBox(iconBBox);
    Point3d lower = new Point3d();
    Point3d upper = new Point3d();
    iconBBox.getLower(lower);
    iconBBox.getUpper(upper);
    upper.y = lower.y;
    upper.z = lower.z;
    float width = (float) lower.distance(upper);
    BoundingBox titleBBox = new BoundingBox();
    title.getBoundingBox(titleBBox);
    Point3d titleLower = new Point3d();
    titleBBox.getLower(titleLower);
    titleLower.x -= width;

    return new Vector3d(titleLower);
  }

  /**
   * Sizes a background quad from the icon text's width: the half-width is width/2 * 1.15, so a
   * width of 20 gives 11.5, while the half-height is fixed at 10. The group is raised by
   * fontSize/3, about 6.67, and pushed back 0.1. The quad sits a further 0.1 back, so it lies
   * behind the glyphs.
   */
  private Group getIconBackGround(Text3D text) {
    BoundingBox bbox = new BoundingBox();
    Point3d lower = new Point3d();
    Point3d upper = new Point3d();
    text.getBoundingBox(bbox);
    bbox.getLower(lower);
    bbox.getUpper(upper);
    Point3d low = new Point3d(lower.x, 0, 0);
    Point3d up = new Point3d(upper.x, 0, 0);
    float width = (float) low.distance(up);
    low = new Point3d(0, lower.y, 0);
    up = new Point3d(0, upper.y, 0);
    float height = (float) low.distance(up);
    low = new Point3d(0, 0, lower.z);
    up = new Point3d(0, 0, upper.z);
    float depth = (float) low.distance(up);

    Transform3D trans = new Transform3D();
    trans.setTranslation(new Vector3d(0, fontSize / 3d, -0.1));
    TransformGroup tg = new TransformGroup(trans);

    float w = width / 2 * 1.15f;
    float h = 10;
    float z = -0.1f;
    QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES);
    quad.setCoordinates(
        0,
        new float[] {
          // front side
          -w, -h, z, w, -h, z, // lower left, lower right
          w, h, z, -w, h, z}); // upper right, upper left

    tg.addChild(new Shape3D(quad, getBackgroundAppearance()));
    return tg;
  }

  /**
   * Black lit material with screen-door transparency at 0.5, so roughly half of the quad's pixels
   * are drawn.
   */
  private Appearance getBackgroundAppearance() {
    Appearance app = new Appearance();
    Material mat = new Material();
    mat.setDiffuseColor(new Color3f(Color.BLACK.getColorComponents(null)));
    mat.setLightingEnable(true);
    app.setMaterial(mat);
    app.setTransparencyAttributes(
        new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.5f));
    return app;
  }
}
