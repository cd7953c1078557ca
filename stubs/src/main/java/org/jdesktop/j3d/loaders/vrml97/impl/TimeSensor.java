/* Stand-in for the VRML97 loader's TimeSensor (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A VRML97 TimeSensor that runs on the times given to {@link #simTick(double)}. */
public class TimeSensor extends Node {
    private boolean active;
    private long cycle;

    /**
     * Brings the sensor to the given time: it turns active or inactive by startTime, stopTime,
     * cycleInterval and loop, and while active sends time, fraction_changed and, at each new
     * cycle, cycleTime.
     */
    public void simTick(double now) {
        double start = ((SFTime) getField("startTime")).getValue();
        double stop = ((SFTime) getField("stopTime")).getValue();
        double interval = ((SFTime) getField("cycleInterval")).getValue();
        boolean loop = bool("loop");
        boolean run = bool("enabled") && interval > 0 && now >= start
                && (loop || now < start + interval) && (stop <= start || now < stop);
        if (run) {
            double cycles = (now - start) / interval;
            long n = (long) Math.floor(cycles);
            boolean starting = !active;
            if (starting) {
                active = true;
                ((SFBool) getField("isActive")).setValue(true);
            }
            if (starting || n != cycle) {
                cycle = n;
                ((SFTime) getField("cycleTime")).setValue(now);
            }
            ((SFFloat) getField("fraction_changed")).setValue((float) (cycles - n));
            ((SFTime) getField("time")).setValue(now);
        } else if (active) {
            // A run that ends at the end of its cycle ends on fraction 1.
            if (!loop && now >= start + interval && interval > 0)
                ((SFFloat) getField("fraction_changed")).setValue(1f);
            active = false;
            ((SFBool) getField("isActive")).setValue(false);
        }
    }
}
