/*
 * Turns measurement data into editor objects and back. A provider's readings, or radiation values
 * sampled at the points of each visualisation grid, become a parent object named for its source
 * with one Measurement child per reading. The Edit-returning methods wrap those lists in an
 * AddObjectsEdit together with the editor's current selection and world. Export goes the other
 * way: it collects every Measurement component's value and world position and hands the list to a
 * CSV provider that the user picks in a dialog.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.edit.AddObjectsEdit;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.VisualisationGridBase;

public class MeasurementTools
{
  /**
   * Converts the first provider that is not an ObjectMeasurementProvider. That provider reads the
   * world's own Measurement components, so converting it would only copy measurements that already
   * exist. If no other provider exists, the edit carries an empty list.
   */
  public static Edit measurementProviderToMeasurementsEdit(Editor editor)
  {
    World world = editor.getWorld();
    MeasurementProvider provider = null;
    for (MeasurementProvider p : world.getComponents(MeasurementProvider.class))
    {
      if (!(p instanceof ObjectMeasurementProvider))
      {
        provider = p;
        break;
      }
    }

    List<SimulationObject> measurements = provider != null ? measurementProviderToMeasurements(provider) : new ArrayList<>();
    return new AddObjectsEdit(editor.getSelection(), world, measurements);
  }

  public static Edit measurementProviderToMeasurementsEdit(MeasurementProvider provider, Editor editor)
  {
    List<SimulationObject> measurements = measurementProviderToMeasurements(provider);
    return new AddObjectsEdit(editor.getSelection(), editor.getWorld(), measurements);
  }

  /**
   * The result always starts with the parent, even when the provider yields nothing, followed by
   * one child per reading in provider order.
   */
  public static List<SimulationObject> measurementProviderToMeasurements(MeasurementProvider provider)
  {
    List<SimulationObject> result = new ArrayList<>();
    SimulationObject parent = SimulationObject.create();
    result.add(parent);
    parent.getTransform().name.set("measurements");

    for (MeasuredRadData data : provider.getMeasurements())
    {
      SimulationObject so = SimulationObject.create(Measurement.class);
      so.getTransform().name.set("Measurement");
      // The parent is set before the translation, so each reading's position is taken as local to
      // the freshly created parent.
      so.getTransform().parentLocal.set(parent.getTransform());
      so.getTransform().localTranslation.set(data.position);
      so.getComponent(Measurement.class).value.set(data.value);
      result.add(so);
    }

    return result;
  }

  public static Edit radiationGridToMeasurementsEdit(Editor editor)
  {
    List<SimulationObject> measurements = radiationGridToMeasurements(editor.getWorld());
    return new AddObjectsEdit(editor.getSelection(), editor.getWorld(), measurements);
  }

  /**
   * Creates one parent per VisualisationGridBase component. The points are packed xyz triples and
   * the calculator returns one value per point. For example, 6 floats give 2 values, and i = 1
   * reads points[3], points[4] and points[5].
   */
  public static List<SimulationObject> radiationGridToMeasurements(World world)
  {
    RadiationCalculator calc = world.getSystem(RadiationSystem.class).getCalculator();
    List<SimulationObject> result = new ArrayList<>();
    for (VisualisationGridBase vr : world.getComponents(VisualisationGridBase.class))
    {
      SimulationObject parent = SimulationObject.create();
      result.add(parent);
      parent.getTransform().name.set("measurementsFromGrid");
      float[] points = vr.get().createWorldCoordsRef();
      float[] values = calc.getRadiation(points);
      for (int i = 0; i < values.length; i++)
      {
        Vec3 pos = new Vec3(points[i * 3], points[i * 3 + 1], points[i * 3 + 2]);
        SimulationObject measurement = SimulationObject.create(Measurement.class);
        measurement.getTransform().name.set("Measurement");
        measurement.getTransform().parentLocal.set(parent.getTransform());
        measurement.getTransform().localTranslation.set(pos);
        measurement.getComponent(Measurement.class).value.set(values[i]);
        result.add(measurement);
      }
    }

    return result;
  }

  /**
   * The dialog lists every CSV provider and preselects the first. Cancelling returns null, so
   * nothing is saved. With no CSV provider, only a message is shown.
   */
  public static void exportMeasurementsToCsv(World world)
  {
    List<CsvFileMeasurementProvider> providers = world.getComponents(CsvFileMeasurementProvider.class);
    if (!providers.isEmpty())
    {
      Object obj = JOptionPane.showInputDialog(
        world.getFrame(),
        "Select Csv File Measurement Provider to save to",
        "Save to csv",
        JOptionPane.WARNING_MESSAGE,
        null,
        providers.toArray(),
        providers.get(0));

      if (obj != null)
      {
        exportMeasurementsToCsv(world, (CsvFileMeasurementProvider)obj);
      }
    }
    else
    {
      JOptionPane.showMessageDialog(world.getFrame(), "No CSV measurement providers in world");
    }
  }

  /**
   * Uses world translations, so positions of measurements nested under parents are flattened into
   * world space before saving.
   */
  public static void exportMeasurementsToCsv(World world, CsvFileMeasurementProvider provider)
  {
    List<MeasuredRadData> measurements = new ArrayList<>();
    for (Measurement m : world.getComponents(Measurement.class))
    {
      measurements.add(new MeasuredRadData(
        m.value.get(),
        m.getTransform().getWorldTranslation()));
    }

    provider.save(measurements);
  }
}
