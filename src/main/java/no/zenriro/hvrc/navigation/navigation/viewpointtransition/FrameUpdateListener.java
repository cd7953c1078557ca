package no.zenriro.hvrc.navigation.navigation.viewpointtransition;

import no.zenriro.hvrc.utils.j3d.Mat4;

/**
 * Receives the viewer transform on every frame it changes, and the final transform when a
 * transition ends.
 */
public interface FrameUpdateListener {

    /**
     * The viewer transform has changed.
     * @param matrix the current viewer transform
     */
    public void viewerPositionUpdated(Mat4 matrix);

    /**
     * A transition has reached its target.
     * @param matrix the final viewer transform
     * @param value the distance given to ViewpointTransition.transitionTo, or the time the
     *        transition took in milliseconds when no distance was given
     */
    public void transitionEnded(Mat4 matrix, double value);
}
