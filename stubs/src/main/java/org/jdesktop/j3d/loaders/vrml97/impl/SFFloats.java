/* Stand-in for the VRML97 loader: the common part of its fixed-size float fields (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

/** A field holding a fixed number of floats: SFVec2f, SFVec3f, SFColor and SFRotation. */
public abstract class SFFloats extends Field {
    final float[] value;

    SFFloats(int size) {
        value = new float[size];
    }

    public float[] getValue() {
        return value.clone();
    }

    public void setValue(float[] v) {
        System.arraycopy(v, 0, value, 0, value.length);
        changed();
    }

    void read(Parser p) {
        for (int i = 0; i < value.length; i++)
            value[i] = p.readFloat();
    }

    Object raw() {
        return value.clone();
    }

    void store(Object v) {
        System.arraycopy((float[]) v, 0, value, 0, value.length);
    }
}
