/* Stand-in for the VRML97 loader: the common part of its float list fields (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.util.Arrays;

/** A list of elements of a fixed number of floats each: MFFloat, MFVec2f, MFVec3f, MFColor, MFRotation. */
public abstract class MFFloats extends MField {
    private final int width;
    float[] values = new float[0];

    MFFloats(int width) {
        this.width = width;
    }

    public int getSize() {
        return values.length / width;
    }

    /** Copies all values, element after element, into the given array. */
    public void getValue(float[] out) {
        System.arraycopy(values, 0, out, 0, values.length);
    }

    /** Replaces the list; the array holds the elements one after another. */
    public void setValue(float[] v) {
        values = Arrays.copyOf(v, v.length - v.length % width);
        changed();
    }

    void read(Parser p) {
        values = p.readFloats(width);
    }

    Object raw() {
        return values.clone();
    }

    void store(Object v) {
        values = ((float[]) v).clone();
    }
}
