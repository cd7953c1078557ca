package no.zenriro.hvrc.vreng.application;

import java.util.EventObject;

/**
 * Event carrying the duration of a frame in seconds.
 */
public class FrameEvent extends EventObject {
    /**
     * Public and mutable, so it is read and written without accessors.
     */
    public float durationSec;

    public FrameEvent(Object source, float durationSec) {
        super(source);
        this.durationSec = durationSec;
    }
}
