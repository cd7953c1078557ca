/* Stand-in for the VRML97 loader's SFInt32 field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFInt32 extends Field {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        changed();
    }

    void read(Parser p) {
        value = p.readInt();
    }

    Object raw() {
        return value;
    }

    void store(Object v) {
        value = ((Number) v).intValue();
    }
}
