/*
 * Holds the results of one rule and organises them into groups keyed by scene objects. Each leaf
 * is filed under a key: the nearest parent shared by its object pair, or else the pair's first
 * object. A key seen for the first time gets a new group placed in the top-level list. regroup
 * then nests those groups under common ancestor objects, creates groups for ancestors that branch,
 * and clears the dirty flag that additions set. Visibility, hiding and the error filter propagate
 * down the tree, and hiding the node also forces the rule's visualise setting off.
 */
package no.zenriro.hvrc.create.util.rules.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.rule.RuleWorldUtils;
import no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi.NeoObjectImpl;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class RuleResultNode implements RuleResultParent {
  public final Rule rule;
  public final Class ruleClass;

  private final NeoWorld world; // null when constructed without a world

  private final RuleResultVisualisationList ruleResultVisualisations = new RuleResultVisualisationList();
  /**
   * Maps each key object to its group, matched by NeoObject equals and hashCode. It is filled by
   * create, including for groups made during regroup.
   */
  private final HashMap<NeoObject, RuleResultLeafGrouping> ruleResultComponentsGroupMap = new HashMap<>();
  private BBox bbox;
  private boolean isOnlyVisualiseErrors = false;
  private boolean alwaysHide = false;
  private Mat4 lookAtMat;
  private boolean hideGroupVisibility = false;
  /**
   * Set when a new entry reaches the top-level list; regroup clears it.
   */
  private boolean dirty = false;
  private boolean goToVisEnabled = true;

  public RuleResultNode(Rule rule) {
    this.rule = rule;
    this.ruleClass = rule.getClass();
    this.world = null;
  }

  public RuleResultNode(Rule rule, NeoWorld world) {
    this.rule = rule;
    this.ruleClass = rule.getClass();
    this.world = world;
  }

  public boolean isDirty() {
    return dirty;
  }

  @Override
  public void addRuleResult(RuleResult ruleResult) {
    boolean shouldAdd = true;
    boolean shouldPrefixWithKey = true;
    // Only leaves are grouped; any other result is added to the top-level list as it is.
    if (ruleResult instanceof RuleResultLeaf) {

        RuleResultLeaf resultToCheck = (RuleResultLeaf) ruleResult;

      NeoObject key = null;
      if (resultToCheck.ruleData.getPair() != null) key = resultToCheck.ruleData.getPair().getFirst();

      // Try grouping by the first similar parent.
      // If there is a common first parent between the pairs, we group them.
      if (resultToCheck.ruleData.getPair() != null) {
        // A shared parent takes priority over the first object as key, and the leaf keeps its
        // default "first - second" label.
        NeoObject sharedParent = getFirstSimilarParent(resultToCheck.ruleData.getPair().getFirst(), resultToCheck.ruleData.getPair().getSecond());
        if (sharedParent != null) {
          shouldPrefixWithKey = false;
          key = sharedParent;
        }
      }

      if (key != null) {
        // Here the key can only be the pair's first object, so the label names only the second
        // object. With no second object the prefix is empty and the label starts with a space.
        if (shouldPrefixWithKey) {
          String prefix = "";
            if(resultToCheck.ruleData.getPair().getSecond() != null) // get the second if exist
          prefix += resultToCheck.ruleData.getPair().getSecond().toString();

            resultToCheck.setMessagePrefix(prefix);
        }

        // Later leaves for a known key go into its existing group and leave the top-level list and
        // dirty flag untouched.
        if (ruleResultComponentsGroupMap.containsKey(key)) {
          RuleResultLeafGrouping ruleResultGroup = ruleResultComponentsGroupMap.get(key);
          ruleResultGroup.addRuleResult(resultToCheck);
          shouldAdd = false;
        } else {
          RuleResultLeafGrouping newRuleResultComponentGroup = create(key);
          newRuleResultComponentGroup.addRuleResult(resultToCheck);
          // The new group, not the leaf, is what gets added to the top-level list below.
          ruleResult = newRuleResultComponentGroup;
        }
      }
    }

    if (shouldAdd) {

      ruleResultVisualisations.add(ruleResult);
      dirty = true;
    }
  }

  private RuleResultLeafGrouping create(NeoObject key) {
    RuleResultLeafGrouping newRuleResultComponentGroup = new RuleResultLeafGrouping(key.toString());
    // Groups copy the node's current hideGroupVisibility; later changes to the node's flag do not
    // reach groups already made.
    newRuleResultComponentGroup.setHideGroupVisibility(hideGroupVisibility);

    newRuleResultComponentGroup.key = key;

    ruleResultComponentsGroupMap.put(key, newRuleResultComponentGroup);
    return newRuleResultComponentGroup;
  }

  private NeoObject getFirstSimilarParent(NeoObject item1, NeoObject item2) {
    if (item1 != null && item2 != null){
      // If either object is null there is no shared parent, so the pair's first object is used as
      // key.
      return item1.getFirstSimilarParent(item2);
    }
    return null;
  }

  /**
   * Rebuilds the top-level list into a tree of groups that follows the scene hierarchy. Example:
   * groups for A and B whose parent lists are both [P, R] give P two distinct children (A, B) and
   * R one (P). For A, history becomes [R, P, A]. R is skipped, and P gets a new group that has no
   * grouped ancestor, so it goes to the top level. A goes under P, and B later lands under P too.
   * With P's group the only top-level entry, the node then lists A and B directly.
   */
  public void regroup() {
    // With zero or one entry nothing is regrouped, but the dirty flag is still cleared.
    if (ruleResultVisualisations.size() > 1) {
      HashMap<RuleResultLeafGrouping, SimulationObject> ruleResultVisByObject = new HashMap<>();
      Map<SimulationObject, Integer> parentCounts = new HashMap<>();
      Map<SimulationObject, List<SimulationObject>> parentObjectsByObject = new HashMap<>();
      Map<SimulationObject, List<SimulationObject>> childObjectsByObject = new HashMap<>();
      for (RuleResult ruleResultVis2 : ruleResultVisualisations) {
        if (ruleResultVis2 instanceof RuleResultLeafGrouping) {
          RuleResultLeafGrouping result = (RuleResultLeafGrouping)ruleResultVis2;
          NeoObject wrapper = result.key;
          ruleResultVisByObject.put(result, wrapper.getSimulationObject());
          if (!parentObjectsByObject.containsKey(wrapper.getSimulationObject())) {
            List<SimulationObject> parentsList = NeoObjectImpl.getAllParents(wrapper.getSimulationObject());
            parentObjectsByObject.put(wrapper.getSimulationObject(), parentsList);
          }
          SimulationObject obj = wrapper.getSimulationObject();
          // Each parent is credited with the previous list entry (the object itself at first) as a
          // child, counted once per distinct child.
          for (SimulationObject potentialParent : parentObjectsByObject.get(wrapper.getSimulationObject())) {
            if (!parentCounts.containsKey(potentialParent)) {
              parentCounts.put(potentialParent, 0);
              childObjectsByObject.put(potentialParent, new ArrayList<>());
            }
            if (!childObjectsByObject.get(potentialParent).contains(obj)) {
              parentCounts.put(potentialParent, parentCounts.get(potentialParent) + 1);
              childObjectsByObject.get(potentialParent).add(obj);
            }
            obj = potentialParent;
          }
        }
      }

      Map<SimulationObject, RuleResultLeafGrouping> ruleResultVisBySimObj = new HashMap<>();
      List<RuleResultLeafGrouping> topLevelRVis = new ArrayList<>();
      // A group whose key object is itself a branch point serves as that branch point's group.
      for (Map.Entry<RuleResultLeafGrouping, SimulationObject> entry : ruleResultVisByObject.entrySet()) {
        Integer count = parentCounts.get(entry.getValue());
        if (count != null && count > 1) ruleResultVisBySimObj.put(entry.getValue(), entry.getKey());
      }
      for (Map.Entry<RuleResultLeafGrouping, SimulationObject> entry : ruleResultVisByObject.entrySet()) {
        RuleResultLeafGrouping rVis = entry.getKey();
        SimulationObject simObj = entry.getValue();
        List<SimulationObject> history = parentObjectsByObject.get(simObj);

        // Reverses the stored parent list in place and appends the object, so history ends with
        // the object and findNearestParent scans the entries before it.
        Collections.reverse(history);
        history.add(simObj);
        for (int j = 0; j < history.size(); j++) {
          SimulationObject potentialParent = history.get(j);
          if (potentialParent == simObj) {

            // The object's group goes under the closest entry before it in history that has a
            // group, or else to the top level.
            RuleResultLeafGrouping curRvis = findNearestParent(j, history, ruleResultVisBySimObj);
            if (curRvis != null) {
              curRvis.addRuleResult(rVis);
            } else {
              topLevelRVis.add(rVis);
            }
          } else if (world != null && parentCounts.get(potentialParent) > 1 && !ruleResultVisBySimObj.containsKey(potentialParent)) {
            // Only with a world can a branching ancestor without a group get one. It is attached
            // to the closest grouped entry before it, or to the top level.
            RuleResultLeafGrouping newRuleResultComponentGroup = create(world.wrap(potentialParent));
            ruleResultVisBySimObj.put(potentialParent, newRuleResultComponentGroup);
            RuleResultLeafGrouping curRvis = findNearestParent(j, history, ruleResultVisBySimObj);
            if (curRvis != null) {
              curRvis.addRuleResult(newRuleResultComponentGroup);
            } else {
              topLevelRVis.add(newRuleResultComponentGroup);
            }
          }
        }
      }

      if (!topLevelRVis.isEmpty()) {
        List<RuleResult> ungrouped = new ArrayList<>();
        // Results that are not groupings are re-added after the regrouped entries.
        for (RuleResult ruleResult : ruleResultVisualisations) {
          if (!(ruleResult instanceof RuleResultLeafGrouping)) ungrouped.add(ruleResult);
        }
        ruleResultVisualisations.clear();
        // with a single top-level group, show its children directly
        if (topLevelRVis.size() == 1) {
            RuleResultLeafGrouping rVis = topLevelRVis.get(0);
          for (int i = 0; i < rVis.getNumberOfChildResults(); i++) {
            ruleResultVisualisations.add(rVis.getChildResult(i));
          }
        } else {
          topLevelRVis.forEach(ruleResultVisualisations::add);
        }
        ungrouped.forEach(ruleResultVisualisations::add);
      }
    }
    dirty = false;
  }

  private RuleResultLeafGrouping findNearestParent(int startIdx, List<SimulationObject> history, Map<SimulationObject, RuleResultLeafGrouping> ruleResultVisBySimObj) {
    // Scans backward from just before startIdx and returns the first entry that has a group, or
    // null if none does.
    for (int i = startIdx - 1; i >= 0; i--) {
      SimulationObject potentialRootParent = history.get(i);
      if (ruleResultVisBySimObj.containsKey(potentialRootParent)) {
        return ruleResultVisBySimObj.get(potentialRootParent);
      }
    }
    return null;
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
  public String toString() {
    return this.rule.name.get();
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
      // hideGroupVisibility blocks every visibility change, including hiding and the forced
      // visualise update.
      if((alwaysHide && visible) || hideGroupVisibility) return;

    for (RuleResult ruleResult : ruleResultVisualisations) {
      // Hiding reaches every child; showing skips a child only when errors-only mode is on and the
      // child is GREEN.
      if ((!visible) || !(isOnlyVisualiseErrors && (!isOnlyVisualiseErrors || ruleResult.getStatus() == Rule.Status.GREEN))) {
        ruleResult.setVisible(visible);
      }
    }

    if (!visible) {
      // Only hiding forces the rule's visualise setting; showing leaves it as it is.
      rule.visualise.forceSet(visible);
    }
  }

  @Override
  public void alwaysHide(boolean set) {
    alwaysHide = set;
    for (RuleResult ruleResult : ruleResultVisualisations) {
      ruleResult.alwaysHide(set);
    }
    // Every child receives the flag first, then the node hides itself when the flag is set.
    if(alwaysHide) setVisible(false);
  }

  @Override
  public boolean isVisualisable() {
    boolean isVisualisable = false;
    isVisualisable:
    {
      for (RuleResult ruleResult : ruleResultVisualisations) {
        if (ruleResult.isVisualisable()) {
          isVisualisable = true;
          break isVisualisable;
        }
      }
    }

    return isVisualisable;
  }

  @Override
  public BBox getBBox() {
    // Combined from the children present at the first call and reused afterwards; it stays null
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
      // With no box, only the fixed rotation is returned and nothing is cached, so a later call
      // made after children arrive computes the full matrix.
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

  public void setGoToVisEnabled(boolean goToVisEnabled) {
    this.goToVisEnabled = goToVisEnabled;
    ruleResultVisualisations.setGoToVisEnabled(goToVisEnabled);
  }

  public boolean isGoToVisEnabled(){
    return goToVisEnabled;
  }

  public void setHideGroupVisibility(boolean hideGroupVisibility) {
    this.hideGroupVisibility = hideGroupVisibility;
  }

}
