/* Stand-in for the VRML97 loader's clock (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** VRML time: seconds since 1970-01-01 00:00 UTC, kept by a steady clock set from the wall clock. */
public class Time {
    private static double initTime;
    private static long initNanos;

    static {
        setSystemInitTime();
    }

    /** Sets the steady clock from the wall clock again. */
    public static synchronized void setSystemInitTime() {
        initNanos = System.nanoTime();
        initTime = System.currentTimeMillis() / 1000.0;
    }

    public static synchronized double getNow() {
        return initTime + (System.nanoTime() - initNanos) / 1e9;
    }
}
