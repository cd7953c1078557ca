package no.zenriro.hvrc.keyframe;

/**
 * The keyframes around a point in time: the value runs from kf1 (t = 0) to kf2 (t = 1), and kf0
 * and kf3 are the neighbours that shape a Hermite curve. At the ends a neighbour is the end
 * keyframe itself.
 */
public class AnimateableInterpolateParams {
    public final Keyframeable kf0;
    public final Keyframeable kf1;
    public final Keyframeable kf2;
    public final Keyframeable kf3;
    public final float t;

    public AnimateableInterpolateParams(Keyframeable kf0, Keyframeable kf1, Keyframeable kf2, Keyframeable kf3, float t) {
        this.kf0 = kf0;
        this.kf1 = kf1;
        this.kf2 = kf2;
        this.kf3 = kf3;
        this.t = t;
    }
}
