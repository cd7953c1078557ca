/*
 * Samples dose rates over a keyframed animation by choosing a set of times and building one
 * radiation calculator per time. The constructor snapshots the property values of the factory's
 * dependant components and copies the object keyframes into a private model, so later edits to the
 * caller's model do not reach the interpolation. A Result first asks KeyframedRadiationChangeCalc
 * which frame spans change for the tracked and dependant objects. It then turns those spans into
 * times through a pluggable function and evaluates each time's positions, in batches on a shared
 * daemon pool when there are many times. While a calculator is generated, the factory receives
 * this instance, whose createObjectWithClone and interpolateProperties give component clones posed
 * at a given time.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import no.zenriro.hvrc.keyframe.AnimateableInterpolateParams;
import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.InterpolationSettings;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwner;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.progress.Progress;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vred.editor.EditorHelper;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.radiation.CalculatorFactoryComponent;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;
import no.zenriro.hvrc.vreng.sg.Transform;

/**  Given a VREng World that contains RadiationSystem with the CalculatorFactoryComponent,
 * then this class utilizes the animations to produce a {@link RadiationCalculator} for each frame-time
 * with corresponding simulationObjects
 *
 */
public class KeyframedRadiationCalc {
	/** Finds the time intervals where the transforms change*/
	public final KeyframedRadiationChangeCalc keyframedRadiationChangeCalc;
	/** converts a list of change intervals (from {@link #keyframedRadiationChangeCalc}) to a
	 * list of time-frames where calculators are required*/
	private static final Function<SortedIntegerIntervals, List<Float>> DEFUALT_INTERVALS_TO_TIMES = createIntervalsToTimes(1000, 10);

	/**
	 * One fixed pool sized to the processor count, shared by every instance; the threads are
	 * daemons, so pending work never keeps the JVM alive.
	 */
	private static final ExecutorService defaultExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});
	/** keyframe model holding the copied wrappers, separate from the model given to the constructor*/
	public final KeyframeModel keyframeModelCopy = new KeyframeModel();
	/**
	 * Components reported by the calculator factory, or an empty list when the world has none.
	 * Their objects join the requested ones when change intervals are computed, and their property
	 * values are captured once in the constructor.
	 */
	public final List<? extends SimulationComponent> dependantComponents;
	public final CalcTransformAtThreadSafe calcTransformAtThreadSafe;
	public final CalculatorFactoryComponent calculatorComponent;
	/** copies of the animateable wrappers with their object keyframes, registered on {@link #keyframeModelCopy}*/
	public final Map<SimulationObject, AnimateableWrapper> wrappersCopy;
	/** stores a property value (for radiation component) from when this calculator was created*/
	public final Map<Property, Object> initialPropertyValues;

	/**
	 * Demo: one object with keyframes at frames 0 (twice), 10, 40 and 50, where the translation is
	 * moved after frame 0. It prints the sampled times and then the world as persisted text.
	 */
	public static void main(String[] args) {
		EditorHelper.registerClasses();
		World.registerSystem(RadiationSystem.class);
		SimulationObject simulationObject = SimulationObject.create();
		KeyframeModel keyframeModel = new KeyframeModel();
		AnimateableObject animateableObject = createAnimateable(keyframeModel, simulationObject);
		keyframeModel.addKeyframe(animateableObject, animateableObject.createKeyframe(), 0);
		simulationObject.getTransform().localTranslation.set(new Vec3(1.0F, 0.0F, 0.0F));
		keyframeModel.addKeyframe(animateableObject, animateableObject.createKeyframe(), 10);
		keyframeModel.addKeyframe(animateableObject, animateableObject.createKeyframe(), 40);
		keyframeModel.addKeyframe(animateableObject, animateableObject.createKeyframe(), 50);
		Project project = new Project(new Progress(), null);
		World world = new World(project);
		world.getSystem(SceneGraphSystem.class).viewParent.set(null);
		world.addSimulationObject(simulationObject);
		KeyframedRadiationCalc keyframedRadiationCalc = new KeyframedRadiationCalc(world, keyframeModel);
		System.out.println(Arrays.toString(keyframedRadiationCalc.calculate(new PollableProgressTree(), simulationObject).getTimes()));
		String str = Out.writeWorldToString(world, OutTarget.PERSISTANSE);
		System.out.println(str);
	}

	/**
	 * The object keyframe added at frame 0 holds only the transform data, so the animateable
	 * tracks this one property.
	 */
	public static AnimateableObject createAnimateable(KeyframeModel keyframeModel, SimulationObject simulationObject) {
		List keyframeables = new ArrayList<>();
		keyframeables.add(simulationObject.getTransform().transformData);
		AnimateableObject animateableObject = new AnimateableObject(simulationObject, keyframeables);
		keyframeModel.addKeyframe(animateableObject, new AnimateableObject.ObjectKeyframe(keyframeables), 0);
		return animateableObject;
	}

	/**
	 * Builds a function that emits time 0 plus times stepping through each interval, with the
	 * interval end always included. The stepSize spreads about nsamples points over all intervals
	 * but never goes below minStep frames. Example with (1000, 10) and intervals [0,10] and
	 * [40,50]: the total is 20, and 20/(1000-2) is 0, so the step is 10. The result is [0.0, 1.0,
	 * 4.0, 5.0], because addTime drops the repeated 0.0, 1.0 and 5.0.
	 */
	public static Function<SortedIntegerIntervals, List<Float>> createIntervalsToTimes(int nsamples, int minStep) {
		return intervals -> {
			ArrayList<Float> times = new ArrayList<>();
			addTime(times, 0);
			List<SortedIntegerIntervals.Interval> list = intervals.get();
			int totalInterval = list.stream().mapToInt(interval -> interval.end - interval.start).sum();
			int stepSize = Math.max(minStep, totalInterval / (nsamples - list.size()));
			for (SortedIntegerIntervals.Interval interval : list) {
				for (int t = interval.start; t <= interval.end; t += stepSize) {
					// Interval bounds are integer frames, and each emitted time is that frame
					// divided by 10.
					addTime(times, t / 10.0F);
				}
				addTime(times, interval.end / 10.0F);
			}
			return times;
		};
	}

	/**
	 * Only the last element is compared, so a duplicate is skipped only when it directly follows
	 * the same value, which holds for the ascending times built here.
	 */
	private static void addTime(List<Float> times, float t) {
		if (times.isEmpty() || !times.get(times.size() - 1).equals(t))
			times.add(t);
	}

	/**
	 * Keys are the Property objects themselves, so a later lookup finds a value only for the exact
	 * property instances of these components.
	 */
	public static Map<Property, Object> getInitialPropertyValues(List<? extends PropertyOwner> components) {
		Map<Property, Object> map = new HashMap<>();
		for (PropertyOwner component : components) {
			for (Property property : component) {
				map.put(property, property.get());
			}
		}
		return map;
	}

	public static Map<SimulationObject, AnimateableWrapper> copyWrappers(KeyframeModel newKeyframeModel,
			Map<SimulationObject, AnimateableWrapper> mapSrc) {
		Map<SimulationObject, AnimateableWrapper> mapDst = new HashMap<>();
		for (Map.Entry<SimulationObject, AnimateableWrapper> entry : mapSrc.entrySet()) {
			mapDst.put(entry.getKey(), copyWrapper(newKeyframeModel, entry.getValue()));
		}
		return mapDst;
	}

	/**
	 * Returns null for wrappers whose animatable is not an AnimateableObject, and such null values
	 * are stored in wrappersCopy. Only ObjectKeyframe keyframes are carried over, each copied into
	 * a new keyframe at the same frame, and the interpolation settings are copied property by
	 * property into a fresh instance.
	 */
	public static AnimateableWrapper copyWrapper(KeyframeModel newKeyframeModel, AnimateableWrapper wrapperSrc) {
		if (!(wrapperSrc.animatable instanceof AnimateableObject)) {
			return null;
		}
		AnimateableObject src = (AnimateableObject) wrapperSrc.animatable;
		InterpolationSettings interpolationSettings = PropertyOwnerFactory.create(InterpolationSettings.class);
		PropertyOwnerUtils.applyPropertiesFromTo(src.getInterpolationSettings(), interpolationSettings);
		AnimateableObject dst = new AnimateableObject(src.simObj, interpolationSettings);
		dst.setProperties(src.getProperties());
		AnimateableWrapper wrapperDst = new AnimateableWrapper(newKeyframeModel, dst);
		for (Keyframe keyframe : wrapperSrc.getKeyframes()) {
			if (keyframe.keyframeable instanceof AnimateableObject.ObjectKeyframe) {
				wrapperDst.addKeyframe(new Keyframe(keyframe.getFrame(), new AnimateableObject.ObjectKeyframe((AnimateableObject.ObjectKeyframe) keyframe.keyframeable)));
			}
		}
		return wrapperDst;
	}

	/**
	 * The calculator component must be read first because the dependant components, and through
	 * them the initial property values, come from it. Both change calculators take the caller's
	 * model, while the interpolation wrappers are copied into keyframeModelCopy.
	 */
	public KeyframedRadiationCalc(World world, KeyframeModel keyframeModel) {
		this.calculatorComponent = world.getSystem(RadiationSystem.class).factoryComponent.get();
		this.dependantComponents = calculatorComponent != null ? calculatorComponent.getDependantComponents() : new ArrayList<>();
		this.initialPropertyValues = getInitialPropertyValues(dependantComponents);
		this.calcTransformAtThreadSafe = new CalcTransformAtThreadSafe(keyframeModel, world.getAllSimulationObjects());
		this.keyframedRadiationChangeCalc = new KeyframedRadiationChangeCalc(keyframeModel, world.getAllSimulationObjects());
		this.wrappersCopy = copyWrappers(keyframeModelCopy, CalcTransformAt.getAnimateableWrapperMappedOnSimulationObject(keyframeModel));

	}

	public Result calculate(PollableProgressTree progresstree, SimulationObject... simulationObjects) {
		return calculate(progresstree, DEFUALT_INTERVALS_TO_TIMES, simulationObjects);
	}
	public Result calculate(PollableProgressTree progresstree, Function<SortedIntegerIntervals, List<Float>> intervalsToTimes, SimulationObject... simulationObjects) {
		return new Result(progresstree, intervalsToTimes, simulationObjects);
	}

	public class Result {
		float[] times;
		float[][] doseRates;
		/**
		 * All work happens in the constructor: choose times, allocate one row per time with one
		 * column per object, and then fill the rows.
		 */
		public Result(PollableProgressTree progresstree, Function<SortedIntegerIntervals, List<Float>> intervalsToTimes, SimulationObject... simulationObjects) {
			SortedIntegerIntervals intervals = getSortedIntegerIntervals(simulationObjects);
			List<Float> times = intervalsToTimes.apply(intervals);
			// Appends the last frame time of the copied model unless it equals the final sampled
			// time, so the animation end is always sampled.
			addTime(times, keyframeModelCopy.getLastFrameTime());
			this.times = ArrayUtils.toPrimitive(times.toArray(new Float[times.size()]));
			doseRates = new float[this.times.length][simulationObjects.length];
			int batchSize = 10;
			// With more than 20 times the rows are split into batches of 10, each submitted to the
			// shared pool. For example, 25 times give batches starting at 0, 10 and 20, the last
			// covering only rows 20 to 24.
			if (this.times.length > batchSize * 2) {
				List<Future> futures = new ArrayList<>();
				for (int i = 0 ; i < this.times.length ; i += batchSize) {
					final int batchStart = i;
					// Each task writes only its own rows [batchStart, end) of doseRates, so batches never
					// touch the same row.
					Future future = defaultExecutor.submit(() -> {
						calculate(simulationObjects, batchStart, Math.min(this.times.length, batchStart + batchSize));
					});
					futures.add(future);
				}
				for (int i = 0 ; i < futures.size() ; i ++) {
					// Cancellation only stops waiting and returns; batches already submitted are
					// not cancelled here and may still write rows.
					if (progresstree.isCancelled()) {
						break;
					}
					try {
						futures.get(i).get();
						// Futures are awaited in order, so the progress reaches 1 when the last
						// batch is done. With 3 batches the values are 0, 0.5 and 1.
						progresstree.setProgress(i / (float) (futures.size() - 1));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			} else {
				calculate(simulationObjects, 0, this.times.length);
			}
		}

		/**
		 * The dependant components' objects are included, so a moving shield or source also adds
		 * sample times even when the requested objects stay still. Segment bounds are rounded to
		 * whole frames.
		 */
		private SortedIntegerIntervals getSortedIntegerIntervals(SimulationObject[] simulationObjects) {
			List<SimulationObject> list = new ArrayList<>();
			List<SimulationObject> dependants = dependantComponents.stream()
					.map(component -> component.getSimulationObject()).collect(Collectors.toList());
			list.addAll(dependants);
			list.addAll(Arrays.asList(simulationObjects));
			Segments segments = keyframedRadiationChangeCalc.getIntervalsWhereTransformChange(list);
			SortedIntegerIntervals intervals = new SortedIntegerIntervals();
			for (int i = 0; i < segments.segmentCount ; i ++) {
				intervals.add(new SortedIntegerIntervals.Interval(Math.round(segments.from(i)), Math.round(segments.to(i))));
			}
			return intervals;
		}

		/**
		 * Fills rows start to end-1. The position list is local to each call, so concurrent
		 * batches share only the disjoint rows of doseRates.
		 */
		private void calculate(SimulationObject[] simulationObjects,  int start, int end) {
			List<Vec3> position = new ArrayList<>();
			for (int i = start; i < end; i++) {
				float time = times[i];
				position.clear();
				for (SimulationObject simulationObject : simulationObjects) {
					position.add(getTransformAt(simulationObject, time).getTranslation());
				}
				float[] packedPositions = Vec3.toPackedFloats(position);
				// Without a calculator component, rows keep the zeros from allocation. Otherwise
				// each row is replaced by the array the calculator returns, whose length is set by
				// the calculator.
				if (calculatorComponent != null) {
					RadiationCalculator calculator = calculatorComponent.generateCalculator(time, KeyframedRadiationCalc.this);
					float[] rates = calculator.getRadiation(packedPositions);
					doseRates[i] = rates;
				}
			}
		}

		public float[] getTimes() {
			return times.clone();
		}

		/**
		 * The outer array is copied, but the row arrays are the same objects held by this Result.
		 */
		public float[][] getDoseRates() {
			return doseRates.clone();
		}
	}

	/**
	 * Gives the interpolated component a new scene object placed at the source object's world
	 * transform for that time, and returns the component, not the object.
	 */
	public SimulationComponent createObjectWithClone(SimulationComponent sceneObjectComponent, float time) {
		SimulationComponent property = interpolateProperties(sceneObjectComponent, time);
		SimulationObject dependantSceneObject = sceneObjectComponent.getSimulationObject();
		Mat4 worldTransform = getTransformAt(dependantSceneObject, time);
		SimulationObject sceneObject = SimulationObject.create(Transform.class);
		sceneObject.getTransform().localTransform.set(worldTransform);
		sceneObject.addComponent(property);
		return property;
	}

	/**
	 * Uses the copied wrapper for the component's object. A missing entry, including the null that
	 * copyWrapper stores for non-AnimateableObject wrappers, leads to a clone built from the
	 * initial values. Each property is interpolated at the given time into a fresh instance of the
	 * same class.
	 */
	public SimulationComponent interpolateProperties(SimulationComponent src, float time) {
		AnimateableWrapper interator = wrappersCopy.get(src.getSimulationObject());
		if (interator == null) {
			return createShallowClone(src);
		}
		if (!(interator.animatable instanceof AnimateableObject)) {
			throw new IllegalArgumentException("wrapper.animateable not AnimateableObject");
		}
		AnimateableObject animatable = (AnimateableObject) interator.animatable;
		AnimateableInterpolateParams animateableInterpolateParams = interator.createAnimateableInterpolateParams(time);
		SimulationComponent dst = PropertyOwnerFactory.create(src.getClass());
		for (Property propertySrc : src) {
			Object interpolatedValue = animatable.interpolateProperty(propertySrc, animateableInterpolateParams);
			if (interpolatedValue != null) {
				dst.getProperty(propertySrc.getName()).set(interpolatedValue);
			} else {
				// When interpolation yields null, the value captured at construction is used
				// instead of the live current value.
				dst.getProperty(propertySrc.getName()).set(initialPropertyValues.get(propertySrc));
			}
		}
		return dst;
	}

	private SimulationComponent createShallowClone(SimulationComponent src) {
		SimulationComponent dst = PropertyOwnerFactory.create(src.getClass());
		for (Property propertySrc : src) {
			dst.getProperty(propertySrc.getName()).set(initialPropertyValues.get(propertySrc));
		}
		return dst;
	}

	/**
	 * All world transforms go through the thread-safe calculator, because batches call this
	 * concurrently.
	 */
	private Mat4 getTransformAt(SimulationObject dependantSceneObject, float time) {
		return calcTransformAtThreadSafe.getWorldTransformAt(dependantSceneObject, time);
	}
}
