/*
 * Represents a single rule outcome tied to one RuleData. Visibility and bounds are forwarded to
 * that data, and a camera matrix and a label are derived from the data's object pair. Bounds and
 * camera matrix are cached, and the label prefix is filled in lazily from the pair unless a caller
 * has set one.
 */
package no.zenriro.hvrc.create.util.rules.result;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BoundingSphere;

public class RuleResultLeaf implements RuleResult {
  public final Rule.Status status;
  public final RuleData ruleData;
  public final String message;
  private BBox bbox;
  private String messagePrefix = null;
  boolean alwaysHide = false;
  private Mat4 lookAtMat;

  public RuleResultLeaf(Rule.Status status, RuleData ruleData, String message) {
    this.status = status;
    this.ruleData = ruleData;
    this.message = message;
  }

  @Override
  public void setVisible(boolean visible) {
      // While alwaysHide is set, requests to show are ignored, but hiding still goes through.
      if(alwaysHide && visible) return;

    ruleData.setVisible(visible);
  }

  public void alwaysHide(boolean set) {
      alwaysHide = set;
      // Setting the flag hides the result at once; clearing it does not show the result again.
      if(alwaysHide) setVisible(false);
  }

  @Override
  public boolean isVisualisable() {
    return ruleData.isVisualisable();
  }

  @Override
  public BBox getBBox() {
    // Before the data is loaded the box is re-read on each call, so a box from unloaded data is
    // never cached.
    if (!ruleData.isDataLoaded()) {
      return ruleData.getBBox();
    }
    if (bbox == null) {
      bbox = ruleData.getBBox();
    }

    return bbox;
  }

  /**
   * Replaces the computed matrix; passing null makes the next getLookAtMat compute it again.
   */
  public void setLookAtMat(Mat4 lookAtMat) {
    this.lookAtMat = lookAtMat;
  }

  @Override
  public Mat4 getLookAtMat() {
    // Built once and then reused. It is placed at the upper centre of the visualisation box. When
    // a pair is present, it is turned to the first object's Y world rotation plus a fixed extra
    // yaw. It then gets a fixed -0.785 rotation on the first Euler argument. Finally it is moved
    // by 1.7 times the box's bounding-sphere radius on Z, so a radius of 2 gives an offset of 3.4.
    if (lookAtMat == null) {
      BBox bBox = ruleData.getViusalisationBBox();
      Mat4 tBBox = new Mat4().setTranslation_(bBox.getUpperCenter());
      lookAtMat = new Mat4().setTranslation_(tBBox.getTranslation());
      if(ruleData.getPair() != null && ruleData.getPair().getFirst() != null) {
        Vec3 rotation = ruleData.getPair().getFirst().getWorldTransform().getEuler();
        lookAtMat.mul_(new Mat4().rotateEuler(0f, rotation.getY(), 0f));
        lookAtMat.mul_(new Mat4().rotateEuler(0f, 0.3925f, 0f));
      }
      lookAtMat.mul_(new Mat4().rotateEuler(-.785f, 0f, 0f));

      BoundingSphere bSphere = new BoundingSphere(bBox);
      lookAtMat.translate(0d, 0d, bSphere.getRadius() * 1.7f);
    }

    return new Mat4(lookAtMat);
  }

  @Override
  public String getDisplayText() {
    return this.toString();
  }

  @Override
  public Rule.Status getStatus() {
    return status;
  }

  @Override
  public void showOnlyErrors(boolean visualiseErrors) {
    //not used
  }

  public BBox getBBoxIncludingNeoObjects() {
    return ruleData.getBBox();
  }

  public BBox getNeoObjectsBBox() {
    return ruleData.getNeoObjectsBBox();
  }

  public void setMessagePrefix(String messagePrefix) {
    this.messagePrefix = messagePrefix;
  }

  @Override
  public String toString() {
      if (messagePrefix == null) {
          messagePrefix = getDefaultMessagePrefix();
      }

      // An empty prefix gives a single space instead of ": ", so prefix "" with message "m" yields
      // " m".
      return messagePrefix + (messagePrefix.length() > 0 ? ": " : " ") + message;
  }

  private String getDefaultMessagePrefix() {
    String str = "";
    if(ruleData.getPair() != null) {
      if(ruleData.getPair().getFirst() != null) str += ruleData.getPair().getFirst().toString();
      // The default prefix is "first - second", or just whichever of the two objects is non-null,
      // or empty without a pair.
      if(ruleData.getPair().getSecond() != null) str += (ruleData.getPair().getFirst() != null ? " - " : "") + ruleData.getPair().getSecond().toString();
    }
    return str;
  }
}
