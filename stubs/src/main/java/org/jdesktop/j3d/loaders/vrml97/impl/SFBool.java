/* Stand-in for the VRML97 loader's SFBool field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFBool extends Field {
    private boolean value;

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
        changed();
    }

    void read(Parser p) {
        value = p.readBool();
    }

    Object raw() {
        return value;
    }

    void store(Object v) {
        value = (Boolean) v;
    }
}
