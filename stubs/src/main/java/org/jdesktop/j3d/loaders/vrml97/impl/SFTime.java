/* Stand-in for the VRML97 loader's SFTime field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A time in seconds since 1970-01-01 00:00 UTC, or an interval in seconds. */
public class SFTime extends Field {
    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        changed();
    }

    void read(Parser p) {
        value = p.readDouble();
    }

    Object raw() {
        return value;
    }

    void store(Object v) {
        value = ((Number) v).doubleValue();
    }
}
