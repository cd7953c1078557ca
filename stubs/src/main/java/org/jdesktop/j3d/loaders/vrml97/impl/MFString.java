/* Stand-in for the VRML97 loader's MFString field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class MFString extends MField {
    String[] values = new String[0];

    public int getSize() {
        return values.length;
    }

    void read(Parser p) {
        values = p.readStrings();
    }

    Object raw() {
        return values.clone();
    }

    void store(Object v) {
        values = ((String[]) v).clone();
    }
}
