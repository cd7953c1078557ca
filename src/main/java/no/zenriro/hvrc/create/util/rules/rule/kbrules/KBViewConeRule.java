/*
 * Evaluates a rule over a NeoWorld. For every object carrying the volume tag, it builds a
 * view-cone ConvexVolume from the horizontal field of view and the upper and lower angles. It then
 * counts how many target-tagged objects intersect that cone in the required way and tests the
 * count against the cardinality setting. The status is GREEN only when every cone that could be
 * built passes, RED when any cone fails, and UNKNOWN when no cone was built. Each evaluated cone
 * also gets a coloured volume visualisation, and its visibility follows the inherited visualise
 * property.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.VolumeVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vred.tools.ConvexVolume.IntersectionType;

/**
 * Check if the view cone of an object that represents a view volume (camera) intersect with an object (target).
 * The view cone is defined using the horisontal field of view, the upper angle and the lower angle.
 * The criteria for passing the test is set using cardinality type and intersection type.
 * Intersection type may for example be FULL or PARTLY. These settings determine if the test passes by for example checking if
 * all (full) targets intersect.
 */
@Deprecated
public class KBViewConeRule extends Rule {
  // enums
  public enum CardinalityType { MIN, MAX, EXACT, ALL, NONE };

  // properties
  public final Property<String> volumeTag = addObjectProperty("VolumeTag", "manikin");
  public final Property<String> targetTag = addObjectProperty("TargetTag", "");
  public final Property<IntersectionType> intersectionType = addObjectProperty("IntersectionType", IntersectionType.FULL);
  public final Property<CardinalityType> cardinalityType = addObjectProperty("CardinalityType", CardinalityType.EXACT);

  public final Property<Integer> value = addObjectProperty("Value", 1);

  public final Property<Integer> horisontalFieldOfView = addObjectProperty("HorisontalFieldOfView", 70);
  public final Property<Integer> upperAngle = addObjectProperty("UpperAngle", 30);
  public final Property<Integer> lowerAngle = addObjectProperty("LowerAngle", 30);

  private final VisualisationList visualisations = new VisualisationList();
  private NeoWorld world;

  /**
   * Shows or hides the visualisations already built when the visualise property changes, without
   * re-running the evaluation.
   */
  protected void ownerPropertyChange(PropertyChangeEvent evt) {
    if (evt.getSource() == visualise)
      visualisations.setVisible(visualise.get());
  }

  @Override
  public void destroy() {
    visualisations.destroy();
  }

  @Override
  public Status evaluate(NeoWorld world) {
    // Stored because addVisualisation, the target count and the ALL case of isOk all read the
    // world from this field, so it must be set before the loop runs.
    this.world = world;
    // Drops the visualisations from the previous evaluation before new ones are added.
    visualisations.destroy();
    status.forceSet(Status.UNKNOWN);

    boolean anyEvaluated = false;
    boolean result = true;
    for (NeoObject volumeObj : world.getObjectsByTag(volumeTag.get())) {
      ConvexVolume volumeTool = volumeObj.createViewConeTool(horisontalFieldOfView.get(), upperAngle.get(), lowerAngle.get());
      // Objects for which no view-cone tool can be created are skipped and do not affect the
      // result.
      if (volumeTool == null)
        continue;

      anyEvaluated = true;

      int numIntersections = getNumTargetsMatchingIntersectionType(volumeTool);
      boolean res = isOk(numIntersections);

      addVisualisation(volumeTool, res);
      // One failing cone turns the whole result false. If no cone is evaluated, anyEvaluated stays
      // false and the status becomes UNKNOWN rather than GREEN.
      result &= res;
    }

    // set status
    status.forceSet( anyEvaluated ? (result ? Status.GREEN : Status.RED) : Status.UNKNOWN);

    return status.get();
  }

  private void addVisualisation(ConvexVolume volume, boolean res) {
    NeoVisualisation vis = new VolumeVisualisation(volume, world.getVisualisationBg());
    vis.setVisible(visualise.get());
    vis.setStatus(res ? Status.GREEN : Status.RED);
    visualisations.add(vis);
  }

  private int getNumTargetsMatchingIntersectionType(ConvexVolume volume) {
    int count = 0;
    for (NeoObject targetObj : world.getObjectsByTag(targetTag.get())) {

      IntersectionType inter = targetObj.intersects(volume);

      // A FULL intersection also counts when PARTLY is required. For example, with one target
      // intersecting FULL and one PARTLY, requiring PARTLY counts 2 and requiring FULL counts 1.
      if (inter == intersectionType.get())
        count++;

      else if (inter == IntersectionType.FULL && intersectionType.get() == IntersectionType.PARTLY)
        count++;
    }
    return count;
  }

  /**
   * Compares the count with value, except ALL, which compares it with the number of objects
   * carrying the target tag, and NONE, which needs zero. With the defaults EXACT and 1, exactly
   * one target must match for each cone.
   */
  private boolean isOk(int numIntersections) {
    switch (cardinalityType.get()) {
      case MIN:   return numIntersections >= value.get();
      case MAX:   return numIntersections <= value.get();
      case EXACT: return numIntersections == value.get();
      case ALL:   return numIntersections == world.getObjectsByTag(targetTag.get()).size();
      case NONE:  return numIntersections == 0;
      default:
        throw new RuntimeException("Unhandled case");
    }
  }

  @Override
  public String toString() {
    return volumeTag.get() + " has " + cardinalityType.get() + " " + value.get() + " " + intersectionType.get() + " intersections with " + targetTag.get() + " when fov is " + horisontalFieldOfView.get();
  }
}
