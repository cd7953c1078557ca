package no.zenriro.hvrc.vreng.logic;

/**
 * The Logic node implements this to be called upon every update.
 */
public interface Updatable {
    /**
     * deltaS is the time since the previous update. Delay adds it up and compares the total with
     * its duration.
     */
    void update(float deltaS);
}
