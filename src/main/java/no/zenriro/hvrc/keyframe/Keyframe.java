package no.zenriro.hvrc.keyframe;

/**
 * A keyframeable placed at a frame of an AnimateableWrapper.
 */
public class Keyframe {

    private int frame;
    public final Keyframeable keyframeable;
    /** The wrapper holding this keyframe, or null before it is added. */
    AnimateableWrapper wrapper;

    public Keyframe(int frame, Keyframeable keyframeable) {
        this.frame = frame;
        this.keyframeable = keyframeable;
    }

    public int getFrame() {
        return frame;
    }

    /** Moves the keyframe, replacing any other keyframe of its wrapper at the new frame. */
    public void setFrame(int frame) {
        AnimateableWrapper w = wrapper;
        if (w != null) {
            w.removeKeyframe(this);
            this.frame = frame;
            w.addKeyframe(this);
        } else {
            this.frame = frame;
        }
    }

    /** Sets the frame without telling the wrapper; for restoring a recorded state. */
    void restoreFrame(int frame) {
        this.frame = frame;
    }

    public AnimateableWrapper getWrapper() {
        return wrapper;
    }

    /** Removes this keyframe from its wrapper. */
    public void delete() {
        if (wrapper != null) {
            wrapper.removeKeyframe(this);
        }
    }

    @Override
    public String toString() {
        return "Keyframe{" + frame + ", " + keyframeable + "}";
    }
}
