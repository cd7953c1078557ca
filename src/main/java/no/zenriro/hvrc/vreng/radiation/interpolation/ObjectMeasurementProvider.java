/*
 * Supplies the world's Measurement components as readings, each with its value and world position.
 * It detects edits by polling in update, which also runs in the editor. A change means a different
 * count, a different component at any index, or a different per-measurement change stamp. On a
 * change it marks itself changed and fires a "LastChange" event carrying the old and new times,
 * which listeners use to rebuild.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.util.VREngineUtil;

public class ObjectMeasurementProvider extends MeasurementProvider
{
  public final Property<Unit> unit = addObjectProperty("Unit", Unit.fromString("mSv/h"));
  /**
   * Snapshot from the previous update, compared by identity and by order.
   */
  private List<Measurement> prevMeasurements = new ArrayList<>();
  private long[] prevLastChanged = new long[0];

  @EventMethod(runInEditor = true)
  public void update(float deltaTime)
  {
    List<Measurement> measurements = getWorld().getComponents(Measurement.class);
    boolean changed = measurements.size() != prevMeasurements.size();
    if (!changed)
    {
      // Compares references position by position, so merely reordering the same components also
      // counts as a change.
      for (int i = 0; i < prevMeasurements.size(); i++)
      {
          if (prevMeasurements.get(i) != measurements.get(i))
          {
            changed = true;
            break;
          }
      }
    }

    long[] lastChange = null;

    // Stamps are computed here only when the lists match; otherwise they are filled in below so
    // that the next comparison has a baseline.
    if (!changed)
    {
      lastChange = getLastChanged(measurements);
      changed = !Arrays.equals(lastChange, prevLastChanged);
    }

    if (changed)
    {
      prevMeasurements = measurements;
      prevLastChanged = lastChange;

      if (prevLastChanged == null)
      {
        prevLastChanged = getLastChanged(measurements);
      }

      // Read before markAsChanged so that the event carries both the old and the new time.
      long prevChangeTime = getLastChange();

      markAsChanged();
      notifyPropertyChanged(new PropertyChangeEvent(this, "LastChange", prevChangeTime, getLastChange()));
    }
  }

  /**
   * For each measurement, takes the later of its component change and its transform-path change,
   * so moving a parent object also counts.
   */
  private static long[] getLastChanged(List<Measurement> measurements)
  {
    long[] result = new long[measurements.size()];
  for (int i = 0; i < result.length; i++)
    {
    Measurement m = measurements.get(i);
    result[i] = Math.max(m.getLastChange(), m.getTransform().getLastChangeToPath());
    }
    return result;
  }

  @Override
  public List<MeasuredRadData> getMeasurements()
  {
    List<MeasuredRadData> list = new ArrayList<>();
    World world = getWorld();
    if (world != null)
    {
      for (Measurement measurement : world.getComponents(Measurement.class))
      {
        list.add(new MeasuredRadData(
          measurement.value.get(),
          measurement.getTransform().getWorldTranslation()));
      }
    }
    return list;
  }

  @Override
  public long getLastChangeToMeasurements()
  {
    long result = 0;
    for (Measurement s : getWorld().getComponents(Measurement.class))
    {
      result = Math.max(result, VREngineUtil.lastChangeToPathOrComponent(s));
    }
    return result;
  }

  @Override
  public Unit getUnit()
  {
    return unit.get();
  }

  @Override
  public List<? extends SimulationComponent> getDependantComponents()
  {
    return getWorld().getComponents(Measurement.class);
  }

  /**
   * Reads the keyframed calculation's dependant components rather than the live world. Each
   * Measurement is cloned at currentTime, so the value and position match that moment; entries of
   * other types are skipped.
   */
  @Override
  public List<MeasuredRadData> getMeasurementsAtTime(float currentTime, KeyframedRadiationCalc keyframedRadiationCalc)
  {
    List<MeasuredRadData> measurements = new ArrayList<>();
    for (SimulationComponent c : keyframedRadiationCalc.dependantComponents)
    {
      if (c instanceof Measurement)
      {
        Measurement msm = (Measurement)keyframedRadiationCalc.createObjectWithClone(c, currentTime);
        measurements.add(new MeasuredRadData(
          msm.value.get(),
          msm.getTransform().getWorldTranslation()));
      }
    }
    return measurements;
  }
}
