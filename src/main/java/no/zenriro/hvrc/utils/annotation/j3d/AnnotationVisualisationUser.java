package no.zenriro.hvrc.utils.annotation.j3d;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple3f;

/**
 * Supplies the scene, view and per-annotation geometry that AnnotationVisualisation needs.
 * getTransform may return null, in which case the local position is used unchanged.
 */
public interface AnnotationVisualisationUser {

  Canvas3D getCanvas();

  TransformGroup getViewTG();

  ViewTracker getViewTracker();

  BranchGroup getAttachBG();

  /**
   * Called by AnnotationVisualisation to transform local annotation
   * coordinates to world.
   */
  Transform3D getTransform(Annotation a);

  /**
   * Called by AnnotationVisualisation each time annotation geometry should update.
   *
   * @param a the annotation to make a warning model for.
   * @return the model to show; if null or without children, no model
   * and no marker line is shown.
   */
  BranchGroup createModel(Annotation a);

  /**
   * Called by AnnotationVisualisation when creating the marker for an
   * annotation to determine the local target position of the marker. If not
   * overridden by the user (by including a userData parameter like
   * position="x y z"), this position is the position where the
   * marker will be attached; if the position returned is null, (0,0,0) is used.
   *
   * @param a the annotation to get the target position for.
   * @return The local target position, or null.
   */
  Tuple3f getDefaultTargetPosition(Annotation a);
}
