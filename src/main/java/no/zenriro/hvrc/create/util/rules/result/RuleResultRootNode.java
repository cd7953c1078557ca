/*
 * Acts as the top of a rule-result tree, holding a labelled list of children and forwarding
 * visibility, hide and error-filter calls to them. Unlike RuleResultNode and
 * RuleResultLeafGrouping, it keeps no hide or errors-only flags of its own, so each call reaches
 * every child unfiltered. Status and bounds come from the children, and it never reports itself as
 * visualisable.
 */
package no.zenriro.hvrc.create.util.rules.result;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.rule.RuleWorldUtils;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;

public class RuleResultRootNode implements RuleResult, RuleResultParent  {
  private String text = "";
  private final RuleResultVisualisationList ruleResultVisualisations = new RuleResultVisualisationList();
  private BBox bbox;
  private Mat4 lookAtMat;

  public RuleResultRootNode(String text){
    this.text = text;
  }

  public void setText(String text) {
    this.text = text;
  }

  @Override
  public String toString(){
    return this.text;
  }

  @Override
  public void setVisible(boolean visible) {
    // No errors-only filtering happens here; each child applies its own flags.
    for (RuleResult ruleResult : ruleResultVisualisations) {
      ruleResult.setVisible(visible);
    }
  }

  @Override
  public void alwaysHide(boolean set) {
    // The root does not hide itself; each child hides itself when the flag is set.
    for (RuleResult ruleResult : ruleResultVisualisations) {
      ruleResult.alwaysHide(set);
    }
  }

  @Override
  public boolean isVisualisable() {
    // Always false, whatever the children report.
    return false;
  }

  @Override
  public BBox getBBox() {
    // Combined once from the children present at the first call; it stays null and is retried
    // while the list is empty.
    if (bbox == null) {
      for (RuleResult ruleResult : ruleResultVisualisations) {
        bbox = RuleWorldUtils.combineBBox(bbox, ruleResult.getBBox());
      }
    }

    return bbox;
  }

  @Override
  public Rule.Status getStatus() {
    return RuleWorldUtils.getStatus(ruleResultVisualisations);
  }

  @Override
  public void showOnlyErrors(boolean visualiseErrors) {
    ruleResultVisualisations.showOnlyErrors(visualiseErrors);
  }

  @Override
  public Mat4 getLookAtMat() {
    if (lookAtMat == null) {
      BBox bBox = getBBox();
      // Without a box only the fixed rotation is returned, and it is not cached.
      if (bBox == null) {
        return new Mat4().rotateEuler(-.785f, 0f, 0f);
      }
      Mat4 tBBox = new Mat4().setTranslation_(bBox.getCenter());
      lookAtMat = new Mat4().setTranslation_(tBBox.getTranslation()).mul_(new Mat4().rotateEuler(-.785f, 0f, 0f));
    }

    return new Mat4(lookAtMat);
  }

  @Override
  public String getDisplayText() {
    return this.toString();
  }

  @Override
  public void addRuleResult(RuleResult ruleResult) {
    ruleResultVisualisations.add(ruleResult);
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
    for (RuleResult ruleResult : ruleResultVisualisations) {
      if (ruleResult instanceof RuleResultParent) {
        ((RuleResultParent) ruleResult).onlyVisualiseErrors(visualiseErrors);
      }
    }
  }

  public void setGoToVisEnabled(boolean goToVisEnabled) {
    // Only RuleResultNode children receive the flag; groups and leaves added directly are skipped.
    for (RuleResult ruleResult : ruleResultVisualisations) {
      if (ruleResult instanceof RuleResultNode) {
        ((RuleResultNode) ruleResult).setGoToVisEnabled(goToVisEnabled);
      }
    }
  }


}
