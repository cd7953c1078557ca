package no.zenriro.hvrc.keyframe;

/**
 * Told when keyframes or events of a model are added, moved or removed.
 */
public interface KeyframeModelListener {

    void keyframesChanged(KeyframeModel model);
}
