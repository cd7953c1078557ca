/*
 * Collects rule results under one name and fans visibility, hide and error-filter calls out to the
 * children. Status, bounds and a camera matrix are derived from those children. RuleResultNode
 * creates these groups per key object and nests them during regrouping, setting the key and the
 * group-visibility flag on each.
 */
package no.zenriro.hvrc.create.util.rules.result;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.rule.RuleWorldUtils;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

public class RuleResultLeafGrouping implements RuleResultParent {
  private final String name;
  private final RuleResultVisualisationList ruleResultVisualisations = new RuleResultVisualisationList();
  private BBox bbox;
  boolean isOnlyVisualiseErrors = false;
  boolean alwaysHide = false;

  /**
   * When set, this object's world Y rotation turns the camera matrix. RuleResultNode.regroup reads
   * its simulation object, so groups in a node's list need it set.
   */
  public NeoObject key;
  private Mat4 lookAtMat;
  boolean hideGroupVisibility = false;

  public RuleResultLeafGrouping(String name) {
    this.name = name;
  }

  @Override
  public void addRuleResult(RuleResult ruleResult) {
    this.ruleResultVisualisations.add(ruleResult);
  }

  @Override
  public int getNumberOfChildResults() {
    return ruleResultVisualisations.size();
  }

  @Override
  public RuleResult getChildResult(int idx) {
    return ruleResultVisualisations.get(idx);
  }

  @Override
  public boolean isEmpty() {
    return ruleResultVisualisations.isEmpty();
  }

  @Override
  public void onlyVisualiseErrors(boolean visualiseErrors) {
    isOnlyVisualiseErrors = visualiseErrors;
    for (RuleResult ruleResult : ruleResultVisualisations) {
      if (ruleResult instanceof RuleResultParent) {
        ((RuleResultParent) ruleResult).onlyVisualiseErrors(visualiseErrors);
      }
    }
  }

  @Override
  public void setVisible(boolean visible) {
      // hideGroupVisibility blocks both showing and hiding through this group.
      if((alwaysHide && visible) || hideGroupVisibility) return;

      List<RuleResult> redResults = new ArrayList<>();
    for (RuleResult ruleResult : ruleResultVisualisations) {
      // Hiding reaches every child. When showing, a child is skipped only if errors-only mode is
      // on and its status is GREEN.
      if ((!visible) || !(isOnlyVisualiseErrors && (!isOnlyVisualiseErrors || ruleResult.getStatus() == Rule.Status.GREEN))) {
          if(ruleResult.getStatus() == Rule.Status.RED){
          redResults.add(ruleResult);
          }
          else{
              ruleResult.setVisible(visible);
          }
      }
    }
      // RED children are updated after all other children.
      redResults.stream().forEach(redResult -> redResult.setVisible(visible));
  }

  @Override
  public void alwaysHide(boolean set) {
      alwaysHide = set;
      for (RuleResult ruleResult : ruleResultVisualisations) {
         // Each child gets the flag before the group hides itself.
         ruleResult.alwaysHide(set);
      }
      if(alwaysHide) setVisible(false);
  }

  @Override
  public boolean isVisualisable() {
    isVisualisable:
    {
      for (RuleResult ruleResult : ruleResultVisualisations) {
        if (ruleResult.isVisualisable()) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public BBox getBBox() {
    // Combined from the children present at the first call and then reused. With no children it
    // stays null and is tried again on the next call.
    if (bbox == null) {
      for (RuleResult ruleResult : ruleResultVisualisations) {
        bbox = RuleWorldUtils.combineBBox(bbox, ruleResult.getBBox());
      }
    }

    return bbox;
  }

  @Override
  public Mat4 getLookAtMat() {
    if (lookAtMat == null) {
      // Centred on the combined box, with no distance offset, unlike a single leaf.
      BBox bBox = getBBox();
      Mat4 tBBox = new Mat4().setTranslation_(bBox.getCenter());
      lookAtMat = new Mat4().setTranslation_(tBBox.getTranslation());

      if(key != null){
        Vec3 rotation = key.getWorldTransform().getEuler();
        lookAtMat.mul_(new Mat4().rotateEuler(0f, rotation.getY(), 0f));
      }

      lookAtMat.mul_(new Mat4().rotateEuler(-.785f, 0f, 0f));
    }

    return new Mat4(lookAtMat);
  }

  @Override
  public String getDisplayText() {
    return this.toString();
  }

  @Override
  public Rule.Status getStatus() {
    // An empty group reports UNKNOWN instead of consulting RuleWorldUtils.
    if (ruleResultVisualisations.isEmpty()) {
      return Rule.Status.UNKNOWN;
    }

    return RuleWorldUtils.getStatus(ruleResultVisualisations);
  }

  @Override
  public void showOnlyErrors(boolean visualiseErrors) {
    ruleResultVisualisations.showOnlyErrors(visualiseErrors);
  }

  @Override
  public String toString() {
    return name;
  }

  public void setHideGroupVisibility(boolean hideGroupVisibility) {
    this.hideGroupVisibility = hideGroupVisibility;
  }

}
