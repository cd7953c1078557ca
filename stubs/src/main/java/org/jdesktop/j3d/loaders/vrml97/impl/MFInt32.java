/* Stand-in for the VRML97 loader's MFInt32 field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A list of integers. It also holds an SFImage: width, height, components, then the pixels. */
public class MFInt32 extends MField {
    private final boolean image;
    int[] values = new int[0];

    MFInt32(boolean image) {
        this.image = image;
    }

    public int getSize() {
        return values.length;
    }

    void read(Parser p) {
        values = image ? p.readImage() : p.readInts();
    }

    Object raw() {
        return values.clone();
    }

    void store(Object v) {
        values = ((int[]) v).clone();
    }
}
