/* Stand-in for the VRML97 loader's SFString field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFString extends Field {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        changed();
    }

    void read(Parser p) {
        value = p.readString();
    }

    Object raw() {
        return value;
    }

    void store(Object v) {
        value = (String) v;
    }
}
