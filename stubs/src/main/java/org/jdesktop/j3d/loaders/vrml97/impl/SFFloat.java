/* Stand-in for the VRML97 loader's SFFloat field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFFloat extends Field {
    private float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        changed();
    }

    void read(Parser p) {
        value = p.readFloat();
    }

    Object raw() {
        return value;
    }

    void store(Object v) {
        value = ((Number) v).floatValue();
    }
}
