package no.zenriro.hvrc.keyframe;

/**
 * An event placed at a frame of a keyframe model.
 */
public class EventWrapper {

    public final KeyframeModel model;
    private int frame;
    public final Event event;

    public EventWrapper(KeyframeModel model, int frame, Event event) {
        this.model = model;
        this.frame = frame;
        this.event = event;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        model.fireChanged();
    }

    /** Sets the frame without telling the model; for restoring a recorded state. */
    void restoreFrame(int frame) {
        this.frame = frame;
    }

    /** Removes the event from its model. */
    public void delete() {
        model.removeEvent(this);
    }

    @Override
    public String toString() {
        return "Event{" + frame + ", " + event + "}";
    }
}
