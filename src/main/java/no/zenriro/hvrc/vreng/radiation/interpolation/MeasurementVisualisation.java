/*
 * Draws a provider's measurements as coloured boxes in the 3D scene, built as rootBG holding tg
 * holding contentBG. While the component is in the world, rootBG hangs under the object's
 * transform and a listener on the RadiationSystem is active. update() empties contentBG and
 * rebuilds it whenever this component's properties change, the selected provider reports a change,
 * or the RadiationSystem fires one. tg holds the inverse of the object's world transform, so
 * measurements given in world coordinates appear at their world positions.
 */
package no.zenriro.hvrc.vreng.radiation.interpolation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.stream.Collectors;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.scalar.ScalarFieldCreator;
import no.zenriro.hvrc.rad.vis.scalar.ScalarFieldMesh;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

@I18N
public class MeasurementVisualisation extends SimulationComponent
{
  /**
   * When this property changes, propertyChange moves the listener from the old provider to the new
   * one.
   */
  public final Property<MeasurementProvider> measurements = addObjectProperty("MeasurementProvider", MeasurementProvider.class);
  public final Property<Boolean> visible = addObjectProperty("Visible", true);
  /**
   * Edge length used for all three box axes.
   */
  public final Property<Float> boxSizeScale = addObjectProperty("BoxSizeScale", 0.13f);
  public final Property<Boolean> interpolateColors = addObjectProperty("InterpolateColors", false);
  /**
   * Only contentBG is refilled on each update; tg and rootBG stay fixed for the component's
   * lifetime.
   */
  private BranchGroup contentBG = SGUtils.createBranchGroup();
  private TransformGroup tg = SGUtils.createTransformGroup(new Vec3(), contentBG);
  private BranchGroup rootBG = SGUtils.wrapInBrancGroup(tg);
  /**
   * Looked up lazily in createGeometry; it stays null while no viewer exists and is looked up
   * again on the next build.
   */
  private Node viewNode = null;
  /**
   * A single listener instance serves every registration, so the same reference can later be
   * removed.
   */
  private PropertyChangeListener listener = e -> update();

  public MeasurementVisualisation()
  {
    // Marks the boxes as not pickable, so picking in the scene ignores them.
    rootBG.setPickable(false);
  }

  @Override
  protected void attachedToWorld()
  {
    getSimulationObject().getTransform().addContent(rootBG);
    getSystem(RadiationSystem.class).addWeakPropertyChangeListener(listener);
  }

  @Override
  protected void willBeDetachedFromWorld()
  {
    getSimulationObject().getTransform().removeContent(rootBG);
    getSystem(RadiationSystem.class).removePropertyChangeListener(listener);
  }

  @Override
  protected void propertyChange(PropertyChangeEvent event)
  {
    Object source = event.getSource();

    // Only the currently assigned provider should trigger rebuilds, so the old one loses the
    // listener before the new one gains it.
    if (source == measurements)
    {
      if (event.getOldValue() instanceof MeasurementProvider)
      {
        ((MeasurementProvider)event.getOldValue()).removePropertyListener(listener);
      }
      if (event.getNewValue() instanceof MeasurementProvider)
      {
        ((MeasurementProvider)event.getNewValue()).addWeakPropertyListener(listener);
      }
    }

    if (source == measurements || source == visible || source == boxSizeScale || source == interpolateColors)
    {
      update();
    }
  }

  /**
   * Clearing first means that a hidden or detached component leaves no boxes behind. tg is only
   * updated while the boxes are visible.
   */
  private void update()
  {
    contentBG.removeAllChildren();

    if (getWorld() == null)
    {
      return;
    }

    // Add content only if visible
    if (visible.get())
    {
      MeasurementProvider m = measurements.get();
      if (m != null)
      {
        createGeometry(m.getMeasurements(), contentBG);
      }
      // Example: the object sits at (5,0,0) and a measurement at world (6,0,0). tg shifts by -5,
      // so the box lands at 6 after the parent's +5.
      tg.setTransform(getTransform().getWorldTransform().invert_());
    }
  }

  /**
   * Packs positions into xyz triples and values into a parallel array, so values[i] belongs to
   * points[3i..3i+2]. The same scale is used on every axis.
   */
  public List<ScalarFieldMesh.Data> createScalarFieldMeshDatas(List<MeasuredRadData> measurements, ColorRamp colorRamp)
  {
    float[] points = Vec3.toPackedFloats(measurements.stream().map(m -> m.position).collect(Collectors.toList()));
    float[] values = ArrayUtils.toPrimitive(measurements.stream().map(m -> m.value).collect(Collectors.toList()).toArray(new Float[0]));
    float scale = boxSizeScale.get();
    return ScalarFieldMesh.generate(points, values, new Vec3(scale, scale, scale), interpolateColors.get(), true, colorRamp);
  }

  private void createGeometry(List<MeasuredRadData> measurements, BranchGroup target)
  {
    if (viewNode == null)
    {
      TrainingViewer viewer = getSystem(SceneGraphSystem.class).getViewer();
      if (viewer != null)
      {
        viewNode = viewer.getViewingPlatform();
      }
    }

    // The same ramp is passed to both mesh generation and the creator, so the box colours and the
    // ramp stay consistent.
    ColorRamp colorRamp = getSystem(RadiationSystem.class).createColorRamp();
    target.addChild(ScalarFieldCreator.create(createScalarFieldMeshDatas(measurements, colorRamp), colorRamp, false, viewNode));
  }
}
