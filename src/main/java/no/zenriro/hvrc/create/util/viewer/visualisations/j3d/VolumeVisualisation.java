/*
 * Draws a convex volume in a Java 3D scene as transparent faces plus edge lines built from one
 * triangulated geometry, and can annotate it with distance measurements along its box edges. The
 * constructor builds the chain widget, then a scale TransformGroup, then the face and line shapes,
 * adds an annotation TransformGroup beside the scale group as widget content, and attaches the
 * widget to the given parent. setTransform and setLocation act on the widget, while setScale acts
 * only on the inner scale group, so annotations are not scaled and their end points are recomputed
 * from getDistances instead. Annotations are created lazily by setAnnotationsVisible and removed
 * by destroy.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.VisualDistanceAnnotation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTriangles;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTrianglesGeometry;
import no.zenriro.hvrc.vred.tools.ConvexVolume;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;

public class VolumeVisualisation implements NeoVisualisation, VisualDistanceAnnotation {

  /**
   * Face appearance; setStatus and setColor both write its colour, so whichever runs last decides
   * the face colour.
   */
  private final SolidTransparent faceApp = new SolidTransparent();
  private final Appearance lineApp = VisualisationUtils.createLineAppearance();

  public final Widget3D widget;

  /**
   * Holds only the scale set by setScale and starts as identity, so the volume is first drawn at
   * its triangulated size.
   */
  private TransformGroup visualisationScaleTG;
  private BranchGroup visualisationBG;
  /**
   * Face shape kept so getDistances can measure the volume without the line shape or annotations.
   */
  private Shape3D volumeGeometry;

  /**
   * Sits beside the scale group under the widget, so annotations follow widget placement but not
   * setScale.
   */
  private TransformGroup annotationTG;
  private BranchGroup annotationBG;

  /**
   * setScale pairs entry i here with entry i of getDistances (x, y, z edge).
   */
  private final List<NeoVisualisation> annotations = new ArrayList<>();
  /**
   * Group the widget is reattached to when setVisible(true) follows a detach.
   */
  private BranchGroup parentBG;
  private boolean destroyed = false;

  public VolumeVisualisation(final ConvexVolume volume, final BranchGroup parent) {
    this.parentBG = parent;

    final IndexedTriangles triangles = volume.triangulate();
    final IndexedTrianglesGeometry geometry = new IndexedTrianglesGeometry(triangles);
    // Both shapes share this geometry array, so faces and lines always outline the same triangles.
    final IndexedGeometryArray geom = geometry.geom;

    volumeGeometry = new Shape3D(geom, faceApp);

    // Java 3D lets a live scene change ColoringAttributes colour only with this capability;
    // setLineColor depends on it.
    lineApp.getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
    final Shape3D lineShape = new Shape3D(geom, lineApp);

    visualisationBG = SGUtils.wrapInBrancGroup(volumeGeometry, lineShape);
    visualisationScaleTG = SGUtils.createTransformGroup(new Mat4(), visualisationBG);

    widget = new Widget3D(SGUtils.wrapInBrancGroup(visualisationScaleTG));
    // Java 3D picking skips the volume and its annotations.
    widget.setPickable(false);

    annotationBG = SGUtils.createBranchGroup();
    annotationTG = SGUtils.createTransformGroup(new Mat4(), annotationBG);
    widget.addContent(annotationTG);

    parent.addChild(widget);
  }

  @Override
  public void setVisible(final boolean visible) {
    if (visible) {
      // Reattaches only when the widget has no parent, because Java 3D rejects adding a node that
      // already has one.
      if (widget.getParent() == null) {
        parentBG.addChild(widget);
      }
    } else {
      widget.detach();
    }
    widget.setVisible(visible);
    // Annotations show only when annotating is globally enabled; this call also creates them the
    // first time.
    setAnnotationsVisible(VisualisationUtils.isAnnotateVisualisations() && visible);
  }

  @Override
  public void setStatus(final Rule.Status passed) {
    faceApp.setColor(passed.getStatusColor());
  }

  public void setColor(final Color3f color) {
    faceApp.setColor(color);
  }

  public void setLineColor(final Color3f color) {
    // Edge lines and every distance annotation take the same colour.
    lineApp.getColoringAttributes().setColor(color);

    // update distance vis colors also
    for (final NeoVisualisation annotation : annotations) {
      if (annotation instanceof DistanceVisualisation) {
        final DistanceVisualisation vis = (DistanceVisualisation) annotation;
        vis.setDistanceColor(color);
      }
    }
  }

  /**
   * Builds a standalone face-and-line group for arbitrary triangles; no instance keeps it, so the
   * caller owns the returned group.
   */
  public static BranchGroup create(final IndexedTriangles triangles, final Color3f color) {
    final IndexedTrianglesGeometry geometry = new IndexedTrianglesGeometry(triangles);
    final IndexedGeometryArray geom = geometry.geom;

    final SolidTransparent faceApp = new SolidTransparent();
    faceApp.setColor(color);
    final Shape3D volumeGeometry = new Shape3D(geom, faceApp);

    final Appearance lineApp = VisualisationUtils.createLineAppearance();
    final Shape3D lineShape = new Shape3D(geom, lineApp);

    return SGUtils.wrapInBrancGroup(volumeGeometry, lineShape);
  }

  @Override
  public void setTransform(final Transform3D... transform) {
    // Only the first transform is used; an empty array throws ArrayIndexOutOfBoundsException.
    widget.setTransform(transform[0]);
  }

  @Override
  public void setLocation(final Vec3... location) {
    // Reads the current widget transform and replaces its translation, keeping the rest of what
    // setTransform set.
    final Mat4 widgetTrans = widget.getTransform();
    widgetTrans.setTranslation(location[0]);
    widget.setTransform(widgetTrans);
  }

  @Override
  public void setScale(final Vec3... scale) {
    // Scale goes on the inner group only, leaving the widget transform and annotations untouched.
    Mat4 trans = SGUtils.getTransform(visualisationScaleTG);
    trans.setScale(scale[0]);
    visualisationScaleTG.setTransform(trans);

    // if we scale, we also need to change the end points of distance vis
    final List<DistanceResult> distances = getDistances();
    // Iterates by index because annotation i pairs with distance i, and getDistances returns three
    // entries.
    for (int i = 0; i < annotations.size(); i++) {
      final NeoVisualisation annotation = annotations.get(i);
      if (annotation instanceof DistanceVisualisation) {
        final DistanceVisualisation vis = (DistanceVisualisation) annotation;
        final DistanceResult distance = distances.get(i);

        vis.setLocation(distance.getP1(), distance.getP2());
      }
    }

  }

  @Override
  public void setRotation(final Vec3... rotation) {

  }

  @Override
  public Mat4 getTransform() {
    return widget.getTransform();
  }

  @Override
  public BranchGroup getBranchGroup() {
    return widget;
  }

  @Override
  public BBox getBBox() {
    // Box covers the coordinates extracted from the whole widget in world space.
    final BBox bbox = new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
    return bbox;
  }

  @Override
  public void destroy() {
    // Flag is set first so isDestroyed reports true even while teardown runs.
    destroyed = true;

    widget.detach();

    visualisationScaleTG.removeAllChildren();

    for (NeoVisualisation visualisation: annotations) {
      visualisation.destroy();
    }
    annotations.clear();
    annotationBG.removeAllChildren();

    widget.removeAllContent();
  }


  @Override
  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public List<DistanceResult> getDistances() {

    // Box of the face shape only, extracted relative to the scale group's world transform; the
    // scale group's own scale is multiplied in below.
    final BBox bbox = new BBox(GeometryExtractor.extractInLocalSpace(new ArrayList<>(Arrays.asList(volumeGeometry)), SGUtils.getWorldTransform(visualisationScaleTG)).getCoords());

    // Entries are added in order x, y, z, which setScale relies on when matching annotations.
    final List<DistanceResult> dis = new ArrayList<>();

    // All three edges start at the corner (lower x, lower y, upper z): lower (0,0,0) and upper
    // (2,3,4) give corner (0,0,4), x edge to (2,0,4) of length 2, y edge to (0,3,4) of length 3, z
    // edge to (0,0,0) of length 4.
    Vec3 p1 = bbox.getLower();
    Vec3 p2 = bbox.getUpper();

    // With scale (2,1,1) the upper x of 2 becomes 4, so the x edge measures 4.
    final Vec3 scale = SGUtils.getTransform(visualisationScaleTG).getScale3();
    p1 = p1.scale(scale);
    p2 = p2.scale(scale);

    // x, y, z local space

    // length x
    DistanceResult createDistanceResult = createDistanceResult(new Vec3(p1.x, p1.y, p2.z), new Vec3(p2.x, p1.y, p2.z));
    dis.add(createDistanceResult);

    // width y
    createDistanceResult = createDistanceResult(new Vec3(p1.x, p1.y, p2.z), new Vec3(p1.x, p2.y, p2.z));
    dis.add(createDistanceResult);

    // height z
    createDistanceResult = createDistanceResult(new Vec3(p1.x, p1.y, p2.z), new Vec3(p1.x, p1.y, p1.z));
    // Height runs downward from upper z to lower z, so its first point is the top.
    dis.add(createDistanceResult);

    return dis;
  }

  private DistanceResult createDistanceResult(final Vec3 p1, final Vec3 p2) {
    final DistanceResult result = new DistanceResult();
    result.set(p1, p2);

    return result;
  }

  @Override
  public void addVisualAnnotation(final NeoVisualisation visualAnnotation) {
    // Only appends; it neither attaches the node to annotationBG nor sets its visibility.
    annotations.add(visualAnnotation);
  }

  @Override
  public void setAnnotationsVisible(final boolean visible) {
    // When the list is empty the factory annotates into annotationBG; if it adds nothing, the next
    // call tries again.
    if (annotations.size() == 0) {
      VisualAnnotationFactory.annotate(this, annotationBG);
      // Freshly created distance annotations show only their text.
      showOnlyTextInDefaultAnnotation(this, true);
    }

    for (final NeoVisualisation annotation : annotations) {
      annotation.setVisible(visible);
    }
  }


  /**
   * Affects only DistanceVisualisation entries; other annotation types are left as they are.
   */
  public static void showOnlyTextInDefaultAnnotation(final VolumeVisualisation vis, final boolean value) {
    for (NeoVisualisation annotation : vis.annotations) {
      if (annotation instanceof DistanceVisualisation) {
        final DistanceVisualisation distAnno = (DistanceVisualisation) annotation;

        distAnno.showOnlyDistanceText(value);
      }
    }

  }

}
