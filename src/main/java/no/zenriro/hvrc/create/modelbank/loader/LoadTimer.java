package no.zenriro.hvrc.create.modelbank.loader;

/**
 * Measures how long a load or upload takes, from start() to stop(), in seconds.
 */
public class LoadTimer {

    private long startTime;
    private long stopTime;

    public void start() {
        startTime = System.currentTimeMillis();
        stopTime = startTime;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    /**
     * Seconds between the last start() and stop().
     */
    public double getTotalTime() {
        return (stopTime - startTime) / 1000.0;
    }
}
