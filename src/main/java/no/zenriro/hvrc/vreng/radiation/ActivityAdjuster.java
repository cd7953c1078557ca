/*
 * Fits the source activities in a world to one measured dose value at this component's position.
 * Every update, in the editor too, refreshes CurrentValue from the radiation system's calculator,
 * but only when the transform or the calculator has changed since the last check. adjustActivities
 * snapshots the scene and searches for one factor that makes the computed dose at the point match
 * Target. It stores that factor in Scale and scales every IsotopeSource's activities through one
 * batch of edits.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.CalculatorFactory;
import no.zenriro.hvrc.rad.calc.interpolation.MeasuredRadData;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.rad.dosim.utils.ActivityFromMeasurement;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.edit.Edits;
import no.zenriro.hvrc.vred.edit.SetPropertyEdit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;

public class ActivityAdjuster extends SimulationComponent
{
	public final Property<Float> target = addObjectProperty("Target", 1f);
	public final Property<Integer> iterations = addObjectProperty("Iterations", 100);
	public final Property<Float> currentValue = addObjectProperty("CurrentValue", 1f);
	public final Property<Float> scale = addObjectProperty("Scale", 1f);
	
	/**
	 * Both stamps start at -1, so the first update recalculates once the transform and the system
	 * report non-negative stamps.
	 */
	private long lastChangeToPath = -1;
	private long lastTimeCalculatorChanged = -1;	
	
	@EventMethod(runInEditor = true)
	public void update(float dt)
	{
		boolean requiresReCalculation = false;
		
		if (getTransform().getLastChangeToPath() > lastChangeToPath)
		{
			lastChangeToPath = getTransform().getLastChangeToPath();
			requiresReCalculation = true;
		}
		RadiationSystem radsys = getSystem(RadiationSystem.class);
		if (radsys.lastTimeCalculatorChanged > lastTimeCalculatorChanged)
		{
			lastTimeCalculatorChanged = radsys.lastTimeCalculatorChanged;
			requiresReCalculation = true;
		}

		if (requiresReCalculation)
		{
			Vec3 p = getTransform().getWorldTranslation();
			float[] rad = radsys.getCalculator().getRadiation(p.toFloats());
			// Only the first component of the calculator's result is kept.
			currentValue.set(rad[0]);
		}
	}

	@EventMethod
	public void adjustActivities()
	{
		scale.set(adjustActivities(getWorld(), ((float) target.get()), getTransform().getWorldTranslation(), ((int) iterations.get())));
	}

	public static float adjustActivities(World world, float targetValue, Vec3 position, int iterations)
	{
		RadiationSystem radsys = world.getSystem(RadiationSystem.class);
		CalculatorFactory factory = PointKernelComponentInterface.getCalculatorFactory(world);
		float scale = 1;
		// Without a calculator factory nothing is searched or edited, and the returned scale stays
		// 1.
		if (factory != null)
		{
			// the measured point
			MeasuredRadData measurement = new MeasuredRadData(targetValue, position);
			RadiationSystem.SceneToComponentMapping mapping = PointKernelComponentInterface.worldToScene(world, null);

			// used for adjusting activities	
			OriginalData helper = new OriginalData(mapping.scene, measurement, factory);

			// The search gets a function from scale to dose rate at the measured point, the target
			// value and the iteration budget; its result is the scale returned and applied.
			scale = (float) ActivityFromMeasurement.search(helper::getDoseRate, measurement.value, iterations);
			
			helper.applyScaleToComponents(world, scale);
		}
		
		return scale;
	}

	public static void doEdit(World world, Edits edits)
	{
		// In the Editor the edits go through its doEdit; otherwise redo applies them directly.
		if (world.getApplication() instanceof Editor)
		{
			((Editor) world.getApplication()).doEdit(edits);
		}
		else
		{
			edits.redo();
		}
	}

	public static void applyScaleToSource(float scale, Edits edits, IsotopeSource source)
	{
		EnergySpectrum es = source.energySpectrum.get();
		// The clone keeps the old spectrum intact as the edit's old value; for example, activity
		// 200 with scale 0.5 becomes 100.
		EnergySpectrum newES = es.cloneEnergySpectrum();
		newES.activity.set(newES.activity.get() * scale);
		edits.addEdit(new SetPropertyEdit(source.energySpectrum, es, newES));

		for (Property p: source.getIsotopeProperties())
		{
			// Each isotope property must hold a Float, or the cast throws; each gets its own edit
			// with the scaled value.
			edits.addEdit(new SetPropertyEdit(p, p.get(), (Float) p.get() * scale));
		}
	}

	public static class OriginalData
	{
		private final ImmutableScene scene;
		private final MeasuredRadData measurement;
		private final CalculatorFactory calculatorFactory;

		public OriginalData(Scene scene, MeasuredRadData measurement, CalculatorFactory factory)
		{
			// The scene is made immutable once, so every getDoseRate call scales the same starting
			// activities instead of compounding earlier trials.
			this.scene = ToImmutable.toImmutableScene(scene);
			this.measurement = measurement;
			this.calculatorFactory = factory;
		}

		public double getDoseRate(double scale)
		{
			List<ImmutableSource> sources = new ArrayList<>();
			for (ImmutableSource src: (List<ImmutableSource>) (List) scene.getSources())
			{
				sources.add(src.setActivities(src.getActivities().scale((float) scale)));
			}
			// Shields are reused and only source activities change, so a scale of 1 reproduces the
			// original scene's dose.
			ImmutableScene scene2 = new ImmutableScene(sources, scene.getShields());

			return calculatorFactory.getCalculator(scene2).getRadiation(new Vec3(measurement.position).toFloats())[0];
		}
		
		public void applyScaleToComponents(World world, float scale)
		{
			// All sources share one Edits batch, which doEdit applies in one step.
			Edits edits = new Edits();
			for (IsotopeSource source: world.getComponents(IsotopeSource.class))
			{
				applyScaleToSource(scale, edits, source);
			}
			doEdit(world, edits);
		}

	}

}
