package no.zenriro.hvrc.keyframe;

/**
 * Something that happens when playback passes the frame of its EventWrapper.
 */
public interface Event {

    void invoke();
}
