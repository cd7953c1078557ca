package no.zenriro.hvrc.create.util.measure.distance.ui;

/**
 * Interface for distance handling.
 *
 */
public interface DistanceStateListener {

    /**
     * Sets the activation state of the distance tool.
     *
     * @param b                               the activation state
     */
    public abstract void setDistanceState(boolean b);

    /**
     * Returns the activation state of the distance tool.
     *
     * @return                                an indication of whether the distance tool is activated or not
     */
    public abstract boolean getDistanceState();

}
