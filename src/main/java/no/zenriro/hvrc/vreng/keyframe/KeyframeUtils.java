package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeEditor;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.Keyframeable;
import no.zenriro.hvrc.keyframe.ui.KeyframeEditorPane;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;

public class KeyframeUtils
{
	/**
	 * Adds keyframes so the last selected object walks from its keyframed pose at or before the
	 * playhead to where it stands now. It may add a turn keyframe first. Returns false if the
	 * selection is not a SimulationBase, the object is not animated, or there is no keyframe at or
	 * before the playhead.
	 */
	public static boolean addWalkKeyframe(KeyframeEditorPane kfEditorPane, Selection selection, float speed, float turnSpeed) {
		
		Object lastObject = selection.getLast();
		if (lastObject instanceof SimulationBase) {
			SimulationBase lastSimBase = (SimulationBase) lastObject;
			SimulationObject lastSimObject = lastSimBase.getSimulationObject();
			
			KeyframeEditor keyframeEditor = kfEditorPane.getEditor();
			KeyframeModel model = keyframeEditor.getModel();

			// determine position of previous keyframe
			AnimateableWrapper wrapper = CalcTransformAt.getAnimateableWrapperMappedOnSimulationObject(model).get(lastSimObject);
			if (wrapper == null) return false;
			
			Keyframe prevKf = wrapper.floor(keyframeEditor.getFrame());
			if (prevKf == null) return false;

			CalcTransformAt interpolator = new CalcTransformAt(model);
			
			int prevFrame = prevKf.getFrame();
			float prevTime = model.frameToTime(prevFrame);
			Mat4 prevWorldTrans = interpolator.getWorldTransformAt(lastSimObject, prevTime);
			
			// This is the object's current, possibly hand-moved transform, which becomes the
			// walk's end point.
			Mat4 lastWorldTrans = lastSimObject.getTransform().getWorldTransform();
			
			Vec3 lastToPrevPosDiff = new Vec3(prevWorldTrans.getTranslation()).sub_(lastWorldTrans.getTranslation());
			// zero the y component to get the movement in the xz-plane
			Vec3 lastToPrevPosDiffPlanar = new Vec3(lastToPrevPosDiff).set(1, 0);
			
			float targetTime = prevTime;
			int targetFrame = prevFrame;
			Mat4 targetWorldTrans = new Mat4(prevWorldTrans);

			// if player needs to move from one frame to the other, then first face that way
			// if movement in xz-plane is 0, then not worth to turn
			if (lastToPrevPosDiffPlanar.lengthSquared() > 0.0f) {
				targetWorldTrans = new Mat4().lookAtDir(lastToPrevPosDiffPlanar).invert_().setTranslation_(prevWorldTrans.getTranslation());

				// calculate angle to turn
				Mat4 rotDiffMat = Mat4.calculateDifference(targetWorldTrans, prevWorldTrans);
				float rotDiffDeg = rotDiffMat.getEulerDeg().y;
				// if turning angle > 1, then insert keyframe in order to turn
				if (Math.abs(rotDiffDeg) > 1.0f) {

					// Turn time is the angle divided by the turn speed; e.g. 90 degrees at
					// turnSpeed 45 takes 2 time units. A turnSpeed at or below 1e-3 turns
					// instantly, which avoids dividing by almost zero.
					targetTime = prevTime + (turnSpeed > 1e-3 ? Math.abs(rotDiffDeg / turnSpeed) : 0.0f);
					// The turn frame is at least one frame after the previous keyframe, so it
					// never lands on that keyframe.
					targetFrame = Math.max(prevFrame + 1, model.timeToFrame(targetTime));

					// set playhead to turn frame
					keyframeEditor.setFrame(targetFrame);

					// rotate player
					lastSimObject.getTransform().setWorldTransform(targetWorldTrans);

					// add turn keyframe
					keyframeEditor.addKeyframeToSelection();
				}
			}

			// set target time in order to use calculated speed
			// add 1 frame to ensure start and stop are always in different frames
			keyframeEditor.setFrame(Math.max(targetFrame + 1, model.timeToFrame(targetTime + lastToPrevPosDiff.length() / speed)));

			// move player back to the current position, keeping the target orientation
			lastSimObject.getTransform().setWorldTransform(new Mat4(targetWorldTrans).setTranslation_(lastWorldTrans.getTranslation()));

			// add keyframe for walk
			keyframeEditor.addKeyframeToSelection();

			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the value for the property for the first AnimateableObject in the keyframe model that supports it
	 */
	public static Object getPropertyValueAtFrame(KeyframeModel km, Property property, int frame) {
		
		for (AnimateableWrapper m: km.getObjects()) {
			if (m.animatable instanceof AnimateableObject && ((AnimateableObject)m.animatable).getProperties().contains(property)){
				// Only the first wrapper with this property is checked. If it has no keyframe at
				// or before the frame, the result is null even when other wrappers have one.
				Keyframe floorKf = m.floor(frame);
				if (floorKf == null) return null;
				Keyframeable key = floorKf.keyframeable;
				// This returns the stored value of the floor keyframe. Nothing is interpolated
				// toward the next keyframe.
				return getPropertyValue(key, property);
			}
		}
		return null;
	}
	
	private static Object getPropertyValue(Keyframeable key, Property property) {
		if (key instanceof AnimateableObject.ObjectKeyframe) {
			AnimateableObject.ObjectKeyframe objKey = (AnimateableObject.ObjectKeyframe) key;
			AnimateableObject.KeyframeValue keyVal = objKey.values.get(property);
			if (keyVal != null) {
				return keyVal.value;
			}
		}
		return null;
	}
	
	public static Map<Property, List<Pair<Integer, Object>>> getTimedValuesPerProperty(KeyframeModel km) {
		Map<Property, List<Pair<Integer, Object>>> ret = new HashMap<Property, List<Pair<Integer, Object>>>();

        for (AnimateableWrapper wrapper : km.getObjects()) {
        	
        	// Values from every wrapper that animates the same property go into one list. They are
        	// appended wrapper by wrapper, and nothing sorts the combined list by frame.
        	for (Keyframe keyframe : wrapper) {
        		if (keyframe.keyframeable instanceof AnimateableObject.ObjectKeyframe) {
        			AnimateableObject.ObjectKeyframe kc = (AnimateableObject.ObjectKeyframe) keyframe.keyframeable;
        			
        			for (AnimateableObject.KeyframeValue kv : kc.values.values()) {
        				
        				List<Pair<Integer, Object>> values = ret.get(kv.property);
        				if (values == null) {
        					values = new ArrayList<>();
        					ret.put(kv.property, values);
        				}
        				values.add(new Pair<>(keyframe.getFrame(), kv.value));
        			}
        		}
        	}
        	
        }
		
		return ret;
	}
}
