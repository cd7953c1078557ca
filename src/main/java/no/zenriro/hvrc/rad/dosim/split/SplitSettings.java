package no.zenriro.hvrc.rad.dosim.split;

/**
 * How finely sources are split: a piece may be at most splitFactor times its distance to the
 * detector long, but never shorter than minDiameter; a last piece shorter than
 * allowedRemainingStepFactor times a step is joined to the one before.
 */
public class SplitSettings {
    public final float splitFactor;
    public final double allowedRemainingStepFactor;
    public final float minDiameter;

    public SplitSettings(float splitFactor, double allowedRemainingStepFactor, float minDiameter) {
        this.splitFactor = splitFactor;
        this.allowedRemainingStepFactor = allowedRemainingStepFactor;
        this.minDiameter = minDiameter;
    }

    /**
     * The largest piece that may stand for itself at the given distance from the detector.
     */
    public float getMaxPieceSize(float distance) {
        return Math.max(minDiameter, splitFactor * distance);
    }
}
