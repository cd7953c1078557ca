/*
 * Finds the frame spans in which an object's world transform, or its shield or source properties,
 * may change. The constructor builds one Obj per scene object, together with all its parents, from
 * the keyframe model. Each Obj holds a time-ordered list of keyframes, and each keyframe records
 * the parent Obj at that frame and the relevant local state. Change intervals are the union of
 * local state changes and changes of the parent, where a changed parent link marks the whole span
 * and an unchanged link recursively inherits the parent's own intervals.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.radiation.IsotopeSource;
import no.zenriro.hvrc.vreng.radiation.Shield;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * KeyframedRadiationChangeCalc - answers questions about when a {@link SimulationObject} changes. When an object changes, all its descendants
 *                                are potentially also changed.
 *                                {@link #getIntervalsWhereTransformChange} answers when any object in a collection, including changes
 *                                inherited from its ancestors, changes.
 * Definition:
 * - "Local" changes: a change of translation/orientation/shield or source properties within an object itself,
 *            not counting changes inherited from its parents.
 * - "Ancestor" changes: a change of the parent an object is related to via its "transform" keyframe value,
 *            or a change of that parent itself (recursively).
 */
public class KeyframedRadiationChangeCalc {
	/**
	 * One Obj per scene object visited, either directly or as a parent reached through keyframes
	 * or the scene graph.
	 */
	private final Map<SimulationObject, Obj> map = new HashMap<>();
	private final int lastFrame;

	public KeyframedRadiationChangeCalc(KeyframeModel keyframeModel, Collection<SimulationObject> simulationObjects) {
		this.lastFrame = keyframeModel.getLastFrame();
		Map<SimulationObject, AnimateableWrapper> map1 = CalcTransformAt.getAnimateableWrapperMappedOnSimulationObject(keyframeModel);
		for (SimulationObject simulationObject : simulationObjects) {
			toObj(map1, simulationObject);
		}
	}

	/**
	 * The new Obj is stored in map before its keyframes are read, so a recursive call that reaches
	 * the same object returns this instance instead of recursing again. Only ObjectKeyframe
	 * keyframes are used.
	 */
	private Obj toObj(Map<SimulationObject, AnimateableWrapper> map1, SimulationObject simulationObject) {
		if (simulationObject == null) {
			return null;
		}
		Obj obj = map.get(simulationObject);
		if (obj == null) {
			obj = new Obj();
			map.put(simulationObject, obj);
			AnimateableWrapper wrapper = map1.get(simulationObject);
			if (wrapper != null) {
				for (no.zenriro.hvrc.keyframe.Keyframe keyframe : wrapper.getKeyframes()) {
					if (keyframe.keyframeable instanceof AnimateableObject.ObjectKeyframe) {
						Obj parentObj = null;
						List<Pair<Property, Object>> localState = new ArrayList<>();
						AnimateableObject.ObjectKeyframe animateObjectKeyFrame = (AnimateableObject.ObjectKeyframe) keyframe.keyframeable;
						for (AnimateableObject.KeyframeValue keyframeValue : animateObjectKeyFrame.values.values()) {
							Property property = keyframeValue.property;
							if (property.owner instanceof Transform && property.getName().equals("TransformData")) {
								TransformData transformData = (TransformData) keyframeValue.value;
								// Within a keyframe, the parent comes from the transform data
								// value itself, and its local transform becomes part of the
								// compared state.
								parentObj = toObj(map1, CalcTransformAtThreadSafe.getParentSimulationObject(transformData));
								localState.add(new Pair<Property, Object>(property, transformData.getLocalTransform()));
							}
							else if (property.owner instanceof Shield || property.owner instanceof IsotopeSource) {
								localState.add(new Pair<Property, Object>(property, keyframeValue.value));
							}
						}

						// A keyframe that does not store this object's transform data falls back
						// to the object's current scene-graph parent.
						if (!animateObjectKeyFrame.values.containsKey(simulationObject.getTransform().transformData) ) {
							parentObj = toObj(map1, simulationObject.getParent());
						}
						obj.add(keyframe.getFrame(), parentObj, localState);
					}
				}
			} else {
				// An unanimated object gets a single keyframe at frame 0 with null state, so it
				// never has local changes and only inherits changes from its parent chain.
				obj.add(0, toObj(map1, simulationObject.getParent()), null);
			}
		}
		return obj;
	}

	/**
	 * Objects that were not known at construction add nothing. Each known object contributes its
	 * changes over frames 0 to lastFrame.
	 */
	public Segments getIntervalsWhereTransformChange(Collection<SimulationObject> dependantSceneObject) {
		Segments intervals = new Segments();
		for (SimulationObject simulationObject : dependantSceneObject) {
			Obj obj = map.get(simulationObject);
			if (obj != null) {
				intervals = Segments.unite(intervals, obj.getChangeIntervals(0, lastFrame), new Segments());
			}
		}
		return intervals;
	}

	static class Obj {
		TreeMap<Integer, Keyframe> keyframeTreeMap = new TreeMap<>();

		public void add(int time, Obj parent, Object localState) {
			keyframeTreeMap.put(time, new Keyframe(time, parent, localState));
		}

		public Segments getChangeIntervals(int startTime, int endTime) {
			// ancestor intervals are recomputed on every call, without caching
			return Segments.unite(
					getLocalChangeIntervals(startTime, endTime),
					getAncestorChangeIntervals(startTime, endTime),
					new Segments());
		}

		Segments getAncestorChangeIntervals(int startTime, int endTime) {
			// a switch of parent marks the whole span as changed; otherwise the parent's own changes are inherited
			Segments segments = new Segments();
			// The padding adds virtual keyframes at startTime and endTime, so the spans before the
			// first and after the last keyframe also inherit the parent's changes. Example:
			// keyframes 10 with parent A and 30 with parent B, range 0 to 50, give the list 0:A,
			// 10:A, 30:B, 50:B. The result is A's changes in 0 to 10, the whole span 10 to 30, and
			// B's changes in 30 to 50.
			List<Keyframe> list = addLowAndHighKeyframesIfMissing(getKeyframes(startTime, endTime),startTime, endTime);
			for (int i = 0 ; i < list.size() - 1 ; i ++) {
				Keyframe k0 = list.get(i);
				Keyframe k1 = list.get(i + 1);
				if (k0.parent != k1.parent) {
					segments = unite(segments, k0, k1);
				} else if (k0.parent != null) {
					segments = Segments.unite(segments, k0.parent.getChangeIntervals(k0.time, k1.time), new Segments());
				}
			}
			// getKeyframes can return keyframes outside the range, so the result is clipped to
			// startTime to endTime.
			return Segments.intersection(segments, KeyframedRadiationChangeCalc.createSegments(startTime, endTime), new Segments());
		}

		private List<Keyframe> addLowAndHighKeyframesIfMissing(List<Keyframe> keyframes, int startTime, int endTime) {

			List<Keyframe> list = new ArrayList<>(keyframes);
			// With no keyframes there is nothing to pad, and the result is empty.
			if (!keyframes.isEmpty()) {
				Keyframe first = keyframes.get(0);
				if (startTime < first.time) {
					list.add(0, new Keyframe(startTime, first.parent, first.localState));
				}
				Keyframe last = keyframes.get(keyframes.size() - 1);
				if (endTime > last.time) {
					list.add(new Keyframe(endTime, last.parent, last.localState));
				}
			}
			return list;
		}

		Segments getLocalChangeIntervals(int startTime, int endTime) {
			// detects when the local state of this object changes, within [start...end]
			Segments segments = new Segments();
			// No padding is applied here, because the state before the first and after the last
			// keyframe is constant. A span is marked only when neighbouring keyframes hold unequal
			// states.
			List<Keyframe> list = getKeyframes(startTime, endTime);
			for (int i = 0 ; i < list.size() - 1 ; i ++) {
				Keyframe k0 = list.get(i);
				Keyframe k1 = list.get(i + 1);
				if (!Objects.equals(k0.localState, k1.localState)) {
					segments = unite(segments, k0, k1);
				}
			}
			return Segments.intersection(segments, KeyframedRadiationChangeCalc.createSegments(startTime, endTime), new Segments());
		}

		private Segments unite(Segments segments, Keyframe k0, Keyframe k1) {
			return Segments.unite(segments, createSegments(k0.time, k1.time), new Segments());
		}

		/**
		 * Starts at the last keyframe at or before startTime, or at the first keyframe if none
		 * exists, and stops after the first key at or beyond endTime. With keys 0, 10, 40 and 50,
		 * the range 10 to 40 gives 10 and 40, while 5 to 45 gives all four. An empty map gives an
		 * empty list.
		 */
		List<Keyframe> getKeyframes(int startTime, int endTime) {
			Map.Entry<Integer, Keyframe> entry = keyframeTreeMap.floorEntry(startTime);
			if (entry == null) {
				entry = keyframeTreeMap.firstEntry();
			}
			List<Keyframe> keyframesInInterval = new ArrayList<>();
			while (entry != null) {
				keyframesInInterval.add(entry.getValue());
				if (entry.getKey() >= endTime) {
					entry = null;
				} else {
					entry = keyframeTreeMap.higherEntry(entry.getKey());
				}
			}
			return keyframesInInterval;
		}
	}

	static Segments createSegments(int from, int to) {
		Segments segments = new Segments();
		segments.addAtEnd(from, to);
		return segments;
	}

	static class Keyframe {
		int time;
		Obj parent;
		/** list of property/value pairs, or null when the object has no animation */
		Object localState;
		public Keyframe(int time, Obj parent, Object localState) {
			this.time = time;
			this.parent = parent;
			this.localState = localState;
		}
	}
}
