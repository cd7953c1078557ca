package no.zenriro.hvrc.keyframe;

/**
 * Plays a keyframe model: steps the time while playing, sets the animated things to the state at
 * the time and invokes the events the time passes.
 */
public class Playback {

    public final KeyframeModel animModel;
    /** Whether the time wraps around at the ends, or playing stops there. */
    public boolean loop = true;
    /** Whether the time runs towards the last frame (true) or towards 0. */
    public boolean forward = true;
    public boolean playing = false;

    private float time;

    public Playback(KeyframeModel animModel) {
        this.animModel = animModel;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }

    public int getFrame() {
        return animModel.timeToFrame(time);
    }

    public void setFrame(int frame) {
        time = animModel.frameToTime(frame);
    }

    /** Sets every animated thing to its state at the time. */
    public void apply(float time) {
        for (AnimateableWrapper wrapper : animModel) {
            AnimateableInterpolateParams params = wrapper.createAnimateableInterpolateParams(time);
            if (params != null) {
                wrapper.animatable.interpolate(params);
            }
        }
    }

    /**
     * Steps the time by dt in the playing direction, invokes the events passed on the way and
     * applies the new time. Events are invoked when the time reaches them going forward, and when
     * it passes them going back. Nothing happens unless playing.
     *
     * @return true when the step reached the end (the last frame going forward, 0 going back);
     *         without loop, playing then stops there
     */
    public boolean update(float dt) {
        if (!playing) {
            return false;
        }
        float end = animModel.getLastFrameTime();
        float from = time;
        boolean reachedEnd;
        if (forward) {
            float to = from + dt;
            reachedEnd = to >= end;
            if (reachedEnd) {
                invokeEvents(from, end, true);
                if (loop && end > 0) {
                    to = (to - end) % end;
                    invokeEvents(0, to, false);
                } else {
                    to = end;
                    playing = false;
                }
            } else {
                invokeEvents(from, to, false);
            }
            time = to;
        } else {
            float to = from - dt;
            reachedEnd = to <= 0;
            if (reachedEnd) {
                invokeEvents(0, from, true);
                if (loop && end > 0) {
                    to = end - (-to % end);
                    invokeEvents(to, end, false);
                } else {
                    to = 0;
                    playing = false;
                }
            } else {
                invokeEvents(to, from, false);
            }
            time = to;
        }
        apply(time);
        return reachedEnd;
    }

    /**
     * Invokes the events from low up to high, high included when asked to; going back the
     * interval is taken from the other end (low excluded unless asked for).
     */
    private void invokeEvents(float low, float high, boolean includeEnd) {
        for (EventWrapper event : animModel.getEvents()) {
            float t = animModel.frameToTime(event.getFrame());
            boolean inside = forward
                    ? t >= low && (t < high || includeEnd && t == high)
                    : t <= high && (t > low || includeEnd && t == low);
            if (inside) {
                event.event.invoke();
            }
        }
    }
}
