package no.zenriro.hvrc.keyframe;

/**
 * The state an Animateable stores in one keyframe. What it holds is up to the Animateable that
 * created it.
 */
public interface Keyframeable {
}
