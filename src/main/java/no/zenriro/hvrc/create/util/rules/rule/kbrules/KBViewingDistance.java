/*
 * Checks each pairing of a manikin-tagged object with a target-tagged object. The distance from
 * the manikin's eye position to the target's world position must not exceed a limit scaled from
 * the target's local bounding-box size along the chosen axis. Pairs without an eye or with an
 * unusable size are skipped. The status is GREEN when all checked pairs pass, RED when any fails,
 * and UNKNOWN when none was checked. Afterwards every target gets a sphere with the limit as its
 * radius, coloured red if it failed in any pair.
 */
package no.zenriro.hvrc.create.util.rules.rule.kbrules;

import java.beans.PropertyChangeEvent;
import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.VisualisationList;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.SphereVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;

/**
 * Check against viewing distance from the eye of a tagged manikin to a tagged object.
 * The allowed distance is derived from the object's bounding box size along the chosen axis.
 */
@Deprecated
public class KBViewingDistance extends Rule {

  //enum
  public enum Axis {X, Y, Z};

  // properties
  public final Property<String> manikinTag = addObjectProperty("ManikinTag", "");
  public final Property<String> toTag = addObjectProperty("ToTag", "");
  public final Property<Axis> sizeAxis = addObjectProperty("SizeAxis", Axis.Z);
  public final Property<Float> feetFactor = addObjectProperty("FeetFactor", 0.004f);

  private final VisualisationList visualisations = new VisualisationList();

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
    visualisations.destroy();
    status.forceSet(Status.UNKNOWN);

    // evaluate viewing distance
    boolean res = true;
    boolean anyEvaluated = false;

    // Holds the targets that failed for at least one manikin. Targets not in this set, including
    // ones that appear only in skipped pairs, are drawn green.
    Set<NeoObject> visualizedSet = new HashSet<>();

    for (Pair<NeoObject,NeoObject> pair : world.createPairs(manikinTag.get(), toTag.get())) {
      // The axis ordinal picks the X, Y or Z component of the box size.
      float size = pair.getSecond().getBoundingBoxLocal().getSize().toFloats()[sizeAxis.get().ordinal()];
      Mat4 eyeMat4 = pair.getFirst().getEyePositionWorld();

      // The negated comparison also rejects a NaN size, which a plain size < 0 test would let
      // through.
      if (eyeMat4 == null || !(size >= 0)) {
        System.err.println(getClass().getSimpleName() + " did not find eye or label " + eyeMat4 + " " + pair.getSecond());
        continue;
      }

      anyEvaluated = true;
      float distance = getDistance(eyeMat4, pair.getSecond());
      boolean invalid = isInvalidDistance(distance, size);
      // A single pair beyond its limit makes the whole rule RED.
      res &= !invalid;

      if (invalid)
        visualizedSet.add(pair.getSecond());

    }

    // status
    status.forceSet( anyEvaluated ? (res ? Status.GREEN : Status.RED) : Status.UNKNOWN);

    // add visualisations
    for (NeoObject obj : world.getObjectsByTag(toTag.get()))
      addVisualisation(world, obj, visualizedSet.contains(obj) ? Status.RED : Status.GREEN);

    return status.get();
  }

  private float getDistance(Mat4 eye, NeoObject obj) {
    return eye.getTranslation().distance(obj.getWorldTransform().getTranslation());
  }

  private void addVisualisation(NeoWorld world, NeoObject obj, Status status) {
    // The sphere radius is the limit derived from the object's bounding box size along the chosen axis.
    float invalidDistance = getInvalidDistance(obj.getBoundingBoxLocal().getSize().toFloats()[sizeAxis.get().ordinal()]);
    Vec3 p = obj.getWorldTransform().getTranslation();
    NeoVisualisation vis = new SphereVisualisation(p, invalidDistance, world.getVisualisationBg());
    vis.setStatus(status);
    vis.setVisible(visualise.get());
    visualisations.add(vis);
  }

  public boolean isInvalidDistance(float d, float size) {
    // The test is strictly greater than, so a distance equal to the limit passes.
    return d > getInvalidDistance(size);
  }

  public float getInvalidDistance(float size) {
    // Divides the size by the result of UnitConverter.toMetres(1.0), then by feetFactor. If that
    // conversion gives 1, a size of 0.5 with the default factor 0.004 yields a limit of 125.
    return (float)(size / UnitConverter.toMetres(1.0) / feetFactor.get());
  }


  @Override
  public String toString() {
    return "Viewing distance to " + toTag.get() + " must be less than " + sizeAxis.get() + " axis multiplied by " + feetFactor.get();
  }
}
