package no.zenriro.hvrc.keyframe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.zenriro.hvrc.keyframe.ui.AnimationState;

/**
 * A keyframe animation: the keyframes of each animated thing (one AnimateableWrapper each) and
 * events, all placed on integer frames. Frames are FRAMES_PER_SECOND to the second.
 */
public class KeyframeModel implements Iterable<AnimateableWrapper> {

    public static final int FRAMES_PER_SECOND = 10;

    private final List<AnimateableWrapper> objects = new CopyOnWriteArrayList<>();
    private final List<EventWrapper> events = new CopyOnWriteArrayList<>();
    private final List<KeyframeModelListener> listeners = new CopyOnWriteArrayList<>();

    /** Called by the wrapper's constructor. */
    void addObject(AnimateableWrapper wrapper) {
        objects.add(wrapper);
        fireChanged();
    }

    /** The wrappers in the order they were added (a copy). */
    public List<AnimateableWrapper> getObjects() {
        return new ArrayList<>(objects);
    }

    /** The wrapper of the animateable, or null. */
    public AnimateableWrapper getWrapper(Animateable animateable) {
        for (AnimateableWrapper wrapper : objects) {
            if (wrapper.animatable == animateable) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Adds a keyframe for the animateable at the frame, replacing one already there; the
     * animateable gets a wrapper if it has none.
     */
    public Keyframe addKeyframe(Animateable animateable, Keyframeable keyframeable, int frame) {
        AnimateableWrapper wrapper = getWrapper(animateable);
        if (wrapper == null) {
            wrapper = new AnimateableWrapper(this, animateable);
        }
        Keyframe keyframe = new Keyframe(frame, keyframeable);
        wrapper.addKeyframe(keyframe);
        return keyframe;
    }

    public List<EventWrapper> getEvents() {
        return new ArrayList<>(events);
    }

    public void addEvent(EventWrapper event) {
        events.add(event);
        fireChanged();
    }

    public void removeEvent(EventWrapper event) {
        if (events.remove(event)) {
            fireChanged();
        }
    }

    /** Puts back the wrappers, keyframes and events recorded in the state, at their frames. */
    public void setState(AnimationState state) {
        for (int i = 0; i < state.objects.size(); i++) {
            List<Keyframe> keyframes = state.keyframes.get(i);
            int[] frames = state.keyframeFrames.get(i);
            for (int j = 0; j < frames.length; j++) {
                keyframes.get(j).restoreFrame(frames[j]);
            }
            state.objects.get(i).restoreKeyframes(keyframes);
        }
        for (int i = 0; i < state.eventFrames.length; i++) {
            state.events.get(i).restoreFrame(state.eventFrames[i]);
        }
        objects.clear();
        objects.addAll(state.objects);
        events.clear();
        events.addAll(state.events);
        fireChanged();
    }

    public int getFramesPerSecond() {
        return FRAMES_PER_SECOND;
    }

    public float frameToTime(int frame) {
        return frame / (float) FRAMES_PER_SECOND;
    }

    /** The nearest frame. */
    public int timeToFrame(float time) {
        return Math.round(time * FRAMES_PER_SECOND);
    }

    /** The frame at or before the time (a time a rounding error short of a frame counts as on it). */
    public int timeToFloorFrame(float time) {
        return (int) Math.floor(time * FRAMES_PER_SECOND + 1e-3f);
    }

    /** The frame at or after the time (a time a rounding error past a frame counts as on it). */
    public int timeToCeilFrame(float time) {
        return (int) Math.ceil(time * FRAMES_PER_SECOND - 1e-3f);
    }

    /** The last frame holding a keyframe or an event; 0 for an empty model. */
    public int getLastFrame() {
        int last = 0;
        for (AnimateableWrapper wrapper : objects) {
            List<Keyframe> keyframes = wrapper.getKeyframes();
            if (!keyframes.isEmpty()) {
                last = Math.max(last, keyframes.get(keyframes.size() - 1).getFrame());
            }
        }
        for (EventWrapper event : events) {
            last = Math.max(last, event.getFrame());
        }
        return last;
    }

    public float getLastFrameTime() {
        return frameToTime(getLastFrame());
    }

    public void addListener(KeyframeModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(KeyframeModelListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that keyframes or events changed. */
    public void fireChanged() {
        for (KeyframeModelListener listener : listeners) {
            listener.keyframesChanged(this);
        }
    }

    @Override
    public Iterator<AnimateableWrapper> iterator() {
        return getObjects().iterator();
    }

    @Override
    public String toString() {
        return "KeyframeModel{" + objects.size() + " animated, " + events.size() + " events}";
    }
}
