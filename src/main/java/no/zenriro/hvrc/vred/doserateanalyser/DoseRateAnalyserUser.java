/*
 * Connects the dose rate analyser to the editor's world. It lists dosimeters and keyframe
 * animations, converts animation time to and from milliseconds, and builds suppliers that run a
 * keyframed radiation calculation. worldChanged must run first, since it creates the analyser and
 * its dialog and hooks structureListener into the world so that list changes refresh the analyser.
 * After that, update is meant to be called repeatedly; it tells the analyser when sources, shields
 * or dosimeters change and advances doseIntegratorCache. The animation picked through
 * selectAnimation drives duration, current time, cueing and dose rate calculation.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.ui.KeyframeEditorPane;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.dosim.utils.DoseIntegrator;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.Search;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.StructureAdapter;
import no.zenriro.hvrc.vreng.core.StructureListener;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.keyframe.KeyframeAnimation;
import no.zenriro.hvrc.vreng.keyframe.KeyframedRadiationCalc;
import no.zenriro.hvrc.vreng.radiation.Dosimeter;
import no.zenriro.hvrc.vreng.radiation.IsotopeSource;
import no.zenriro.hvrc.vreng.radiation.RadiationSystem;
import no.zenriro.hvrc.vreng.radiation.Shield;

public class DoseRateAnalyserUser implements DoseRateAnalyser.User {
	public final Editor editor;
	private Function<KeyframeAnimation, KeyframeEditorPane> getKeyframeEditorPane;
	public DoseRateAnalyser doserateAnalyser;
	private KeyframeAnimation selectedKeyframeAnimation;
	private World prevWorld = null;
	/**
	 * Watches isotope sources, shields and dosimeters; changes to other component types do not
	 * trigger radiationSceneChanged.
	 */
	private ComponentChangeDetector componentChangeDetector =
		new ComponentChangeDetector(IsotopeSource.class, Shield.class, Dosimeter.class);
	private DoseRateAnalyserDialog doseRateAnalyserDialog;
	private DoseIntegratorCache doseIntegratorCache;
	/**
	 * Refreshes a list only when the attached, detached, added or removed objects involve a
	 * dosimeter or a keyframe animation.
	 */
	private final StructureListener structureListener = new StructureAdapter() {

		public void componentAttached(SimulationObject obj, SimulationComponent comp) {
			if(comp instanceof Dosimeter) {
				doserateAnalyser.updateDosimeterList();
			}
			if(comp instanceof KeyframeAnimation) {
				doserateAnalyser.updateAnimationList();
			}
		}
		
		public void componentDetached(SimulationObject obj, SimulationComponent comp) {
			if(comp instanceof Dosimeter) {
				doserateAnalyser.updateDosimeterList();
			}
			if(comp instanceof KeyframeAnimation) {
				doserateAnalyser.updateAnimationList();
			}
		}
		
		@Override
		public void objectsAdded(SimulationObject... objects) {
			if(!Search.getComponents(Arrays.asList(objects), Dosimeter.class).isEmpty()) {
				doserateAnalyser.updateDosimeterList();
			}
			if(!Search.getComponents(Arrays.asList(objects), KeyframeAnimation.class).isEmpty()) {
				doserateAnalyser.updateAnimationList();
			}
		}

		@Override
		public void objectsRemoved(SimulationObject... objects) {
			List<SimulationObject> objectList = Arrays.asList(objects);
			if(!Search.getComponents(objectList, Dosimeter.class).isEmpty()) {
				doserateAnalyser.updateDosimeterList();
			}
			if(!Search.getComponents(objectList, KeyframeAnimation.class).isEmpty()) {
				doserateAnalyser.updateAnimationList();
			}
		}

	};

	public DoseRateAnalyserUser(Editor vredEditor,
			Function<KeyframeAnimation, KeyframeEditorPane> getKeyframeEditorPane) {
		this.editor = vredEditor;
		this.getKeyframeEditorPane = getKeyframeEditorPane;
		doseIntegratorCache = new DoseIntegratorCache(this);
	}
	public KeyframeAnimation getSelectedKeyframeAnimation() {
		return selectedKeyframeAnimation;
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public long getDuration() {
		if(selectedKeyframeAnimation == null) {
			return 0;
		}
		KeyframeModel keyframeModel = selectedKeyframeAnimation.keyframeModel.get();
		int lastFrame = keyframeModel.getLastFrame();
		int framesPerSecond = keyframeModel.getFramesPerSecond();
		// Integer milliseconds from the last frame; e.g. last frame 250 at 25 fps gives 10000, and
		// 251 gives 10040 after truncation.
		return lastFrame * 1000 / framesPerSecond;
	}

	@Override
	public List getDosimeters() {
		return editor.getWorld().getComponents(Dosimeter.class);
	}
	
	@Override
	public Paint getPaint(Object obj) {
		// The hue comes from the low 8 bits of the hash, at full saturation and brightness, so an
		// object keeps its colour while its hash is unchanged, but objects can share one of 256
		// hues; e.g. hash 0x1234 gives 0x34 = 52, hue about 0.204.
		int r = obj.hashCode() & 0xFF;
		float hue = r / 255f;
		float saturation = 1;
		float light = 1;
		return new Color(Color.HSBtoRGB(hue, saturation, light));
	}

	@Override
	public Supplier<List<Pair<Object, DoseIntegrator>>> getDoseRatesSupplier(Object[] items, PollableProgressTree tree) {
		// With no animation selected, the supplier yields an empty list.
		if(selectedKeyframeAnimation == null) {
			return () -> new ArrayList<>();
		}
		KeyframeModel keyframeModel = selectedKeyframeAnimation.keyframeModel.get();
		// The calculator is built now, with the current world and keyframe model; the heavy
		// calculation runs only when the returned supplier is called.
		KeyframedRadiationCalc calc = new KeyframedRadiationCalc(editor.getWorld(), keyframeModel);
		return () -> getDoseRates(calc, items, tree);
	}
	public static List<Pair<Object, DoseIntegrator>> getDoseRates(KeyframedRadiationCalc calc, Object[] items, PollableProgressTree tree) {
		tree.setProgress(0);
		List<Pair<Object, DoseIntegrator>> dataList = new ArrayList<>();
		// Each item must be a SimulationBase; any other type fails with ClassCastException.
		SimulationObject[] arr = Arrays.stream(items).map(i -> ((SimulationBase)i).getSimulationObject()).toArray(sz -> new SimulationObject[sz]);
		int intervalSeconds = 10;
		KeyframedRadiationCalc.Result res = calc.calculate(tree,
				KeyframedRadiationCalc.createIntervalsToTimes(10_000,  intervalSeconds),
				arr );
		long[] eventTimes = floatSecsToLongMillis(res.getTimes());
		float[][] rates = res.getDoseRates();
		// Rates are indexed [time][item]; split them into one series per item
		for(int i = 0; i < items.length; i++) {
			float[] itemRates = new float[eventTimes.length];
			for (int j = 0; j < eventTimes.length; j++) {
				itemRates[j] = rates[j][i];
			}
			// Every item's series uses the same millisecond event times, and dataList keeps the
			// order of items.
			DoseIntegrator doseIntegrator = new DoseIntegrator(eventTimes, itemRates);
			dataList.add(new Pair<>(items[i], doseIntegrator));
		}
		return dataList;
	}
	private static long[] floatSecsToLongMillis(float[] times) {
		long[] res = new long[times.length];
		for (int i = 0; i < times.length; i++) {
			// The cast truncates toward zero, so 1.2345 s becomes 1234 ms.
			res[i] = (long)(times[i] * 1000);
		}
		return res;
	}
	
	@Override
	public void cueTime(long timeMillis) {
		if(selectedKeyframeAnimation != null) {
			float duration = timeMillis / 1000f;
			KeyframeModel keyframes =
					selectedKeyframeAnimation.keyframeModel.get();
			float lastTime = keyframes.frameToTime(keyframes.getLastFrame());
			// Requested times are clamped to the animation's span; e.g. 12500 ms on an animation
			// ending at 10 s cues 10 s, and negative times cue 0.
			duration = MathUtils.clamp(duration, 0, lastTime);
			KeyframeEditorPane keyframeEditorPane = getKeyframeEditorPane.apply(selectedKeyframeAnimation);
			// An open keyframe editor is driven through its playback and UI so its view stays in
			// step; without one, the animation's own current time is set and applied.
			if(keyframeEditorPane != null) {
				keyframeEditorPane.getEditor().playback.setTime(duration);
				keyframeEditorPane.getEditor().playback.apply(duration);
				keyframeEditorPane.getEditor().ui.updateAll();
			} else {
				selectedKeyframeAnimation.currentTime.set(duration);
				selectedKeyframeAnimation.applyCurrentTime();
			}
		}
	}

	@Override
	public long getCurrentTime() {
		if(selectedKeyframeAnimation != null) {
			KeyframeEditorPane keyframeEditorPane = getKeyframeEditorPane.apply(selectedKeyframeAnimation);
			if(keyframeEditorPane != null) {
				// Seconds are scaled to milliseconds and truncated, the inverse of cueTime's
				// conversion; as in cueTime, the open editor's time is preferred.
				return (long) (keyframeEditorPane.getEditor().getTime() * 1000f);
			} else {
				return (long) (selectedKeyframeAnimation.currentTime.get() * 1000f);
			}
		} else {
			return 0;
		}
	}
	
	@Override
	public List getAnimations() {
		return editor.getWorld().getComponents(KeyframeAnimation.class);
	}

	@Override
	public void selectAnimation(KeyframeAnimation item) {
		selectedKeyframeAnimation = item;
	}

	@Override
	public boolean canDoUpdateNow() {
		// Work is allowed only while the dialog exists and is shown.
		return doseRateAnalyserDialog != null && doseRateAnalyserDialog.isVisible();
	}
	
	@Override
	public String getUnitString() {
		// prevWorld is the last world passed to worldChanged; before there is one, an empty string
		// is returned.
		if(prevWorld != null) {
			RadiationSystem sys = prevWorld.getSystem(RadiationSystem.class);
			Unit unit = sys.unit.get();
			return unit.getUnitString();
		} else {
			return "";
		}
	}

	@Override
	public String getUnitRateString() {
		if(prevWorld != null) {
			RadiationSystem sys = prevWorld.getSystem(RadiationSystem.class);
			Unit unit = sys.unit.get();
			return unit.getUnitRateString();
		} else {
			return "";
		}
	}

	public void worldChanged(World world) {
		// The listener is removed from the previous world before being added to the new one, so
		// only the current world's structure events reach the analyser.
		if(prevWorld != null) {
			prevWorld.removeStructureListener(structureListener);
		}
		prevWorld = world;
		// The analyser and dialog are made once, with the first world's frame, and kept across
		// later worlds.
		if(doserateAnalyser == null) {
			doserateAnalyser = new DoseRateAnalyser(this);
			doseRateAnalyserDialog = new DoseRateAnalyserDialog(world.getFrame(), doserateAnalyser);
		}
		doserateAnalyser.updateDosimeterList();
		doserateAnalyser.updateAnimationList();
		doserateAnalyser.resetTimeSlider();

		world.addStructureListener(structureListener);
	}
	
	public void update(float tpf) {
		// radiationSceneChanged fires only on calls where a watched component has a newer change
		// stamp than any seen before; doseIntegratorCache.update runs on every call.
		if(componentChangeDetector.checkForChange(editor.getWorld())) {
			doserateAnalyser.radiationSceneChanged();
		}
		doseIntegratorCache.update();
	}
	public void show() {
		if(doseRateAnalyserDialog != null) {
			doseRateAnalyserDialog.show();
		}
	}
	/**
	 * Remembers the highest change stamp seen across components of the given types and their
	 * transform paths. checkForChange reports true only when a stamp above that maximum appears,
	 * and then raises the maximum. Because the maximum starts at -1, the first check is true once
	 * any watched component has a stamp of 0 or more.
	 */
	public static class ComponentChangeDetector {
		private Class<? extends SimulationComponent>[] componentTypes;
		private AtomicLong lastDetectedChange= new AtomicLong(-1);
		public ComponentChangeDetector(Class<? extends SimulationComponent> ...compTypes) {
			componentTypes = compTypes;
		}
		public boolean checkForChange(World world) {
			long maxTime = lastDetectedChange.get();
			for(Class<? extends SimulationComponent> type : componentTypes) {
				for(SimulationComponent comp : world.getComponents(type)) {
					if(comp.getLastChange() > maxTime) {
						maxTime = comp.getLastChange();
					}
					long lastChangeToPath = comp.getTransform().getLastChangeToPath();
					if(lastChangeToPath > maxTime) {
						maxTime = lastChangeToPath;
					}
				}
			}
			if(maxTime > lastDetectedChange.get()) {
				lastDetectedChange.set(maxTime);
				return true;
			}
			return false;
		}
	}
}
