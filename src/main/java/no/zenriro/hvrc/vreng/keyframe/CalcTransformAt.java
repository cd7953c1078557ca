package no.zenriro.hvrc.vreng.keyframe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.InterpolationSettings;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.keyframe.Keyframeable;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Calculates the world transform at a given point in time using the given
 * KeyframeModel. The calculation is based on interpolation of the keyframes that
 * contains Transform data.
 */
public class CalcTransformAt {
    /** All the keyframes this class needs to consider **/
    private final KeyframeModel model;
    /** The keyframes in map split on animatable objects **/
    private final Map<SimulationObject, AnimateableWrapper> animObjs;

    public CalcTransformAt(KeyframeModel model) {
        this.model = model;
        // The map is built once, so animateables added to the model later are not seen.
        animObjs = getAnimateableWrapperMappedOnSimulationObject(model);
    }

    public static Map<SimulationObject, AnimateableWrapper> getAnimateableWrapperMappedOnSimulationObject(
            KeyframeModel model
    ) {
        Map<SimulationObject, AnimateableWrapper> res = new HashMap<>();
        // Entries that are not AnimateableObject are ignored. If two wrappers share a simObj, the
        // last one wins.
        for (AnimateableWrapper anim : (List<AnimateableWrapper>) (List) model.getObjects()) {
            AnimateableObject ao = anim.animatable instanceof AnimateableObject
                    ? (AnimateableObject) anim.animatable
                    : null;
            if (ao != null) {
                res.put(ao.simObj, anim);
            }
        }
        return res;
    }

    public Mat4 getWorldTransformAt(SimulationObject simObj, float time) {
        AnimateableWrapper animateable = animObjs.get(simObj);
        if (animateable == null) { // Not animated, use its own local transform and the parents
            return getNotAnimatedWorldTransformAt(simObj, time);
        }

        AnimateableObject ao = (AnimateableObject) animateable.animatable;

        // Keyframes around the time, falling back to the other one if only one side exists
        Keyframe kf1f = animateable.floor(model.timeToFloorFrame(time));
        Keyframe kf2c = animateable.ceiling(model.timeToCeilFrame(time));
        Keyframe kf1 = kf1f != null ? kf1f : kf2c;
        Keyframe kf2 = kf2c != null ? kf2c : kf1;

        InterpolationSettings interpolationSettings = animateable.animatable.getInterpolationSettings();
        // The flag is true only when the angle type is EULER.
        boolean uberQuat = interpolationSettings.angleType.get() == InterpolationSettings.Angle.EULER;
        TransformData td1 = createTimedTransformData(kf1.keyframeable, time);
        TransformData td2 = createTimedTransformData(kf2.keyframeable, time);
        float t = calculateT(model, kf1, kf2, time);

        if (interpolationSettings.type.get() == InterpolationSettings.Type.LINEAR) {
            return td1.interpolate(td2, t, uberQuat).getWorldTransform();
        }

        // Hermit interpolation
        Keyframe lf1k = animateable.lower(kf1.getFrame()); // Look for prev value
        Keyframe lf1 = lf1k != null ? lf1k : kf1;

        Keyframe rf2k = animateable.higher(kf2.getFrame()); // Look for next value
        Keyframe rf2 = rf2k != null ? rf2k : kf2;

        TransformData td0 = createTimedTransformData(lf1.keyframeable, time);
        TransformData td3 = createTimedTransformData(rf2.keyframeable, time);
        MathUtils.HermitConstants h2 = new MathUtils.HermitConstants(t, ao.getInterpolationSettings().tension.get());
        return TransformData.interpolateHermite(td0, td1, td2, td3, h2, uberQuat).getWorldTransform();
    }

    private Mat4 getNotAnimatedWorldTransformAt(SimulationObject simObj, float time) {
        // The parent's world transform is resolved through getWorldTransformAt, so an animated
        // parent is evaluated at the same time.
        Mat4 lwt = simObj.getTransform().transformData.get().getLocalTransform();
        if (simObj.getParent() != null) {
            lwt.mul(getWorldTransformAt(simObj.getParent(), time));
        }
        return lwt;
    }

    private TransformData createTimedTransformData(Keyframeable kf, float time) {
        TransformData td = getTransformDataAtKeyFrame(kf);
        // The parent is replaced by one evaluated at this time, because the parent's position
        // stored in the keyframe can be out of date.
        if (td.parent != null) { // The parent may be moving
            // The copy keeps the TransformData stored in the keyframe unchanged.
            TransformData newTd = new TransformData(td); // Copy current data
            SimulationObject parentObj = getParentObj(newTd);
            newTd.parent = new TransformData.TransformParent() { // Assign dynamic parent
                Mat4 t3d = null;
                @Override
                public Mat4 getWorldTransform() {
                    // The parent's world transform is computed at most once for each TransformData
                    // built here.
                    if (t3d != null) {
                        return new Mat4(t3d);
                    }
                    t3d = getWorldTransformAt(parentObj, time);
                    return t3d;
                }
            };
            td = newTd;
        }
        return td;
    }

    /** Simulation object owning the parent transform, or null if there is no parent **/
    private SimulationObject getParentObj(TransformData td) {
        // A non-null parent is assumed to be a Transform.
        return td.parent == null ? null : ((Transform) td.parent).getSimulationObject();
    }

    /** Finds Transform TransformData inside keyframe **/
    private TransformData getTransformDataAtKeyFrame(Keyframeable kf) {
        if (kf instanceof AnimateableObject.ObjectKeyframe) {
            AnimateableObject.ObjectKeyframe objKf = (AnimateableObject.ObjectKeyframe) kf;
            TransformData foundTd = null;
            for (Property property : objKf.values.keySet()) {
                // If several properties match, the last one wins. The result is null when none
                // match.
                if (property.owner instanceof Transform && property.getName().equals("TransformData")) {
                    foundTd = (TransformData) objKf.values.get(property).value;
                }
            }
            return foundTd;
        } else {
            throw new IllegalArgumentException("Only ObjectKeyframe supported");
        }
    }

    private static float calculateT(KeyframeModel model, Keyframe kfa, Keyframe kfb, float time) {
        float tLow = model.frameToTime(kfa.getFrame());
        float tHigh = model.frameToTime(kfb.getFrame());
        float range = tHigh - tLow; // The range to account for
        // A zero range, as with a single keyframe or equal frames, gives t = 1 and avoids dividing
        // by zero. For example, keyframes at times 2.0 and 4.0 with time 3.0 give t = 0.5.
        float t = range == 0 ? 1 : (time - tLow) / (tHigh - tLow); // Current t to handle
        return t;
    }
}
