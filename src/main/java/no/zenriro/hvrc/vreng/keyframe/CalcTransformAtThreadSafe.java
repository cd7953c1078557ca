/*
 * Builds a self-contained model of keyframed transforms so that the world transform of a
 * simulation object can be computed for any time. The constructor converts each animated
 * simulation object, and every ancestor reached through TransformData parents, into a CalcObject
 * cached in calcObjectMap. Each CalcObject holds its interpolation settings and its keyframes
 * keyed by time. Parents are re-pointed at CalcObjects, so getWorldTransformAt evaluates a whole
 * parent chain inside this model, either composing static transforms or interpolating between the
 * keyframes around the requested time.
 */
package no.zenriro.hvrc.vreng.keyframe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.zenriro.hvrc.keyframe.AnimateableWrapper;
import no.zenriro.hvrc.keyframe.InterpolationSettings;
import no.zenriro.hvrc.keyframe.Keyframe;
import no.zenriro.hvrc.keyframe.KeyframeModel;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.PropertyOwnerUtils;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.sg.Transform;

/**
 * Utility for calculating transform matrix for a keyframe animation.
 */
public class CalcTransformAtThreadSafe {

    /**
     * One CalcObject per simulation object, parents included; filled only during construction, so
     * later lookups succeed only for objects reached then.
     */
    private final Map<SimulationObject, CalcObject> calcObjectMap = new HashMap<>();

    /**
     * Only wrappers whose animatable is an AnimateableObject contribute keyframes; other wrappers
     * are ignored.
     */
    public CalcTransformAtThreadSafe(KeyframeModel model, List<SimulationObject> animatedSimObjList) {
        for (AnimateableWrapper wrapper : model.getObjects()) {

            if (wrapper.animatable instanceof AnimateableObject) {

                AnimateableObject animObj = (AnimateableObject) wrapper.animatable;
                CalcObject calcObj = convertToCalcObject(animObj.simObj);
                PropertyOwnerUtils.applyPropertiesFromTo(
                        animObj.getInterpolationSettings(), calcObj.interpolationSettings);

                List<Pair<Keyframe, TransformData>> keyframes = getTransformDataKeyframes(wrapper);

                for (Pair<Keyframe, TransformData> keyframe : keyframes) {
                    TransformData transformData = convertTransformData(keyframe.getSecond());

                    // Keys are times rather than frames, so TreeMap lookups use the same unit as
                    // the time passed to getWorldTransformAt; two keyframes mapping to the same
                    // time leave only the later one.
                    float keyframeTime = model.frameToTime(keyframe.getFirst().getFrame());
                    calcObj.keyframes.put(keyframeTime, new CalcKeyframe(keyframeTime, transformData));
                }
            }
        }

        // Registers objects without keyframes too, so getWorldTransformAt can answer for them;
        // objects already converted above are returned from the cache unchanged.
        for (SimulationObject simObj : animatedSimObjList) {
            convertToCalcObject(simObj);
        }
    }

    /**
     * Fetches keyframes that contains TransformData for a simulation object.
     */
    public static List<Pair<Keyframe, TransformData>> getTransformDataKeyframes(AnimateableWrapper wrapper) {
        // A null wrapper yields an empty list.
        List<Pair<Keyframe, TransformData>> keyframes = new ArrayList<>();

        if (wrapper != null) {
            for (Keyframe keyframe : wrapper.getKeyframes()) {
                if (keyframe.keyframeable instanceof AnimateableObject.ObjectKeyframe) {
                    AnimateableObject.ObjectKeyframe objKeyframe = (AnimateableObject.ObjectKeyframe) keyframe.keyframeable;

                    for (Property property : objKeyframe.values.keySet()) {
                        // Only the first property that is owned by a Transform and named
                        // "TransformData" is taken from each keyframe; the break skips any others.
                        if (property.owner instanceof Transform
                                && property.getName().equals("TransformData")) {
                            keyframes.add(new Pair<>(keyframe, (TransformData) objKeyframe.values.get(property).value));
                            break;
                        }
                    }
                }
            }
        }

        return keyframes;
    }

    private TransformData convertTransformData(TransformData transformData) {
        TransformData clone = new TransformData(transformData);
        // The parent is read as a scene Transform before being replaced by its CalcObject, so this
        // order is required.
        clone.parent = convertToCalcObject(getParentSimulationObject(clone));
        return clone;
    }

    /**
     * Recurses up the parent chain before caching, so ancestors are registered before the child
     * is; a null object, meaning no parent, returns null.
     */
    private CalcObject convertToCalcObject(SimulationObject simObj) {
        if (simObj == null) {
            return null;
        }

        CalcObject obj = calcObjectMap.get(simObj);
        if (obj == null) {
            obj = new CalcObject();

            obj.transformData = new TransformData(simObj.getTransform().transformData.get());
            obj.transformData.parent = convertToCalcObject(getParentSimulationObject(obj.transformData));

            calcObjectMap.put(simObj, obj);
        }

        return obj;
    }

    /**
     * Expects the parent to be null or a scene Transform; it is called only on TransformData whose
     * parent has not yet been replaced by a CalcObject.
     */
    public static SimulationObject getParentSimulationObject(TransformData transformData) {
        return transformData.parent == null ? null
                : ((Transform) transformData.parent).getSimulationObject();
    }

    /**
     * Prints to standard error and returns null for any object not converted in the constructor.
     */
    public Mat4 getWorldTransformAt(SimulationObject simObj, float time) {
        CalcObject o = calcObjectMap.get(simObj);
        if (o == null) {
            System.err.println("Calc transform at thread safe missing data for " + simObj);
            return null;
        }
        return o.getWorldTransformAt(time);
    }

    @Override
    public String toString() {
        return "CalcTransformAtThreadeSafe{" +
                "calcObjectMap=" + calcObjectMap +
                '}';
    }

    class CalcObject implements TransformData.TransformParent {

        TransformData transformData;

        private final TreeMap<Float, CalcKeyframe> keyframes = new TreeMap<>();
        private final InterpolationSettings interpolationSettings = PropertyOwnerFactory.create(InterpolationSettings.class);

        @Override
        public Mat4 getWorldTransform() {
            return transformData.getWorldTransform();
        }

        /**
         * Without keyframes the result is the parent's world transform at the same time multiplied
         * by the local transform. With keyframes it interpolates between the keyframes around the
         * time, either linearly or with Hermite interpolation using the neighbouring keyframes.
         */
        public Mat4 getWorldTransformAt(float time) {

            if (keyframes.isEmpty()) {

                Mat4 localTransform = this.transformData.getLocalTransform();

                if (transformData.parent == null) {
                    return localTransform;
                }

                Mat4 worldTransform = new Mat4();
                // If the parent is not a CalcObject, the newly constructed Mat4 stands in for the
                // parent transform.
                if (transformData.parent instanceof CalcObject) {
                    worldTransform = ((CalcObject) transformData.parent).getWorldTransformAt(time);
                }

                worldTransform.mul(localTransform);
                return worldTransform;

            } else {
                // Outside the keyframe range one side is null and both become the same keyframe;
                // with keyframes at 1.0 and 3.0, time 0.5 gives k1 = k2 = 1.0 and t = 1, which
                // holds that keyframe's pose.
                CalcKeyframe k1 = this.floor(time);
                CalcKeyframe k2 = this.ceiling(time);
                k1 = k1 == null ? k2 : k1;
                k2 = k2 == null ? k1 : k2;

                boolean isEuler = interpolationSettings.angleType.get() == InterpolationSettings.Angle.EULER;
                TransformData td1 = createTimedTransformData(k1, time);
                TransformData td2 = createTimedTransformData(k2, time);

                // Example: keyframes at 1.0 and 3.0 with time 2.0 give t = (2.0 - 1.0) / 2.0 =
                // 0.5.
                float t = calculateT(k1, k2, time);

                if (interpolationSettings.type.get() == InterpolationSettings.Type.LINEAR) {
                    return td1.interpolate(td2, t, isEuler).getWorldTransform();

                } else {
                    // Hermite needs a keyframe before k1 and one after k2; at either end of the
                    // range the endpoint itself is used instead.
                    CalcKeyframe kPrev = this.lower(k1.time);
                    kPrev = kPrev == null ? k1 : kPrev;

                    CalcKeyframe kNext = this.higher(k2.time);
                    kNext = kNext == null ? k2 : kNext;

                    return TransformData.interpolateHermite(
                            createTimedTransformData(kPrev, time), td1, td2, createTimedTransformData(kNext, time),
                            new MathUtils.HermitConstants(t, interpolationSettings.tension.get()),
                            isEuler)
                            .getWorldTransform();
                }
            }
        }

        public CalcKeyframe floor(float time) {
            Map.Entry<Float, CalcKeyframe> entry = this.keyframes.floorEntry(time);
            return entry == null ? null : entry.getValue();
        }

        public CalcKeyframe ceiling(float time) {
            Map.Entry<Float, CalcKeyframe> entry = this.keyframes.ceilingEntry(time);
            return entry == null ? null : entry.getValue();
        }

        public CalcKeyframe lower(float time) {
            Map.Entry<Float, CalcKeyframe> entry = this.keyframes.lowerEntry(time);
            return entry == null ? null : entry.getValue();
        }

        public CalcKeyframe higher(float time) {
            Map.Entry<Float, CalcKeyframe> entry = this.keyframes.higherEntry(time);
            return entry == null ? null : entry.getValue();
        }

        /**
         * A TransformData needs to know its parents world transform at an given time.
         */
        private TransformData createTimedTransformData(CalcKeyframe keyframe, float time) {
            // Keyframe data without a parent is returned as it is; otherwise a new TransformData
            // is built, so the stored keyframe keeps its CalcObject parent.
            TransformData transformData = keyframe.transformData;

            if (transformData.parent != null) {
                transformData = new TransformData(transformData);

                final CalcObject parentObj = getParentObj(transformData);
                transformData.parent = new TransformData.TransformParent() {

                    // Caches the parent's world transform at this time, so repeated calls during
                    // one interpolation do not recompute the parent chain; later calls return a
                    // new Mat4 built from the cache.
                    Mat4 t3d = null;

                    @Override
                    public Mat4 getWorldTransform() {
                        if (t3d != null) {
                            return new Mat4(t3d);
                        }
                        t3d = parentObj.getWorldTransformAt(time);
                        return t3d;
                    }
                };
            }
            return transformData;
        }

        private CalcObject getParentObj(TransformData transformData) {
            if (transformData.parent instanceof CalcObject) {
                return (CalcObject) transformData.parent;
            }
            return null;
        }

        /**
         * Returns 1.0 when both keyframes share a time, which happens whenever time is outside the
         * range or exactly on a keyframe.
         */
        private float calculateT(CalcKeyframe k1, CalcKeyframe k2, float time) {
            float t = 1.0f;
            float dt = k2.time - k1.time;
            if (dt != 0.0f) {
                t = (time - k1.time) / (k2.time - k1.time);
            }
            return t;
        }

        @Override
        public String toString() {
            return "CalcObject{" +
                    "keyframes=" + keyframes +
                    '}';
        }
    }

    /**
     * Pairs a keyframe time with its TransformData, whose parent was re-pointed to a CalcObject
     * during construction.
     */
    class CalcKeyframe {

        float time;
        TransformData transformData;

        public CalcKeyframe(float time, TransformData transformData) {
            this.time = time;
            this.transformData = transformData;
        }

        @Override
        public String toString() {
            return "CalcKeyframe{" +
                    "time=" + time +
                    '}';
        }
    }
}
