package no.zenriro.hvrc.keyframe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The keyframes of one Animateable in a model, at most one a frame. Building a wrapper adds it
 * to its model.
 */
public class AnimateableWrapper implements Iterable<Keyframe> {

    public final KeyframeModel model;
    public final Animateable animatable;
    private final TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();

    public AnimateableWrapper(KeyframeModel model, Animateable animatable) {
        this.model = model;
        this.animatable = animatable;
        model.addObject(this);
    }

    /** Adds the keyframe at its frame; a keyframe already there is replaced. */
    public void addKeyframe(Keyframe keyframe) {
        Keyframe old = keyframes.put(keyframe.getFrame(), keyframe);
        if (old != null && old != keyframe) {
            old.wrapper = null;
        }
        keyframe.wrapper = this;
        model.fireChanged();
    }

    public void removeKeyframe(Keyframe keyframe) {
        if (keyframes.get(keyframe.getFrame()) == keyframe) {
            keyframes.remove(keyframe.getFrame());
            keyframe.wrapper = null;
            model.fireChanged();
        }
    }

    /** The keyframes in frame order (a copy). */
    public List<Keyframe> getKeyframes() {
        return new ArrayList<>(keyframes.values());
    }

    /** Replaces all keyframes without telling the model; for restoring a recorded state. */
    void restoreKeyframes(List<Keyframe> list) {
        for (Keyframe keyframe : keyframes.values()) {
            keyframe.wrapper = null;
        }
        keyframes.clear();
        for (Keyframe keyframe : list) {
            keyframes.put(keyframe.getFrame(), keyframe);
            keyframe.wrapper = this;
        }
    }

    public int size() {
        return keyframes.size();
    }

    /** The keyframe at or before the frame, or null. */
    public Keyframe floor(int frame) {
        return value(keyframes.floorEntry(frame));
    }

    /** The keyframe at or after the frame, or null. */
    public Keyframe ceiling(int frame) {
        return value(keyframes.ceilingEntry(frame));
    }

    /** The keyframe before the frame, or null. */
    public Keyframe lower(int frame) {
        return value(keyframes.lowerEntry(frame));
    }

    /** The keyframe after the frame, or null. */
    public Keyframe higher(int frame) {
        return value(keyframes.higherEntry(frame));
    }

    private static Keyframe value(Map.Entry<Integer, Keyframe> entry) {
        return entry == null ? null : entry.getValue();
    }

    /**
     * The keyframes around the time and where the time lies between them. Before the first and
     * after the last keyframe both sides are that keyframe (t = 1). Null if there are no
     * keyframes.
     */
    public AnimateableInterpolateParams createAnimateableInterpolateParams(float time) {
        Keyframe kf1 = floor(model.timeToFloorFrame(time));
        Keyframe kf2 = ceiling(model.timeToCeilFrame(time));
        if (kf1 == null && kf2 == null) {
            return null;
        }
        if (kf1 == null) {
            kf1 = kf2;
        }
        if (kf2 == null) {
            kf2 = kf1;
        }
        Keyframe kf0 = lower(kf1.getFrame());
        Keyframe kf3 = higher(kf2.getFrame());
        if (kf0 == null) {
            kf0 = kf1;
        }
        if (kf3 == null) {
            kf3 = kf2;
        }
        float t1 = model.frameToTime(kf1.getFrame());
        float t2 = model.frameToTime(kf2.getFrame());
        float t = t2 == t1 ? 1 : (time - t1) / (t2 - t1);
        return new AnimateableInterpolateParams(kf0.keyframeable, kf1.keyframeable, kf2.keyframeable, kf3.keyframeable, t);
    }

    @Override
    public Iterator<Keyframe> iterator() {
        return getKeyframes().iterator();
    }

    @Override
    public String toString() {
        return animatable.getName();
    }
}
