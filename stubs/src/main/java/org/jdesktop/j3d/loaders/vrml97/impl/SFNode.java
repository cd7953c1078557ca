/* Stand-in for the VRML97 loader's SFNode field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

public class SFNode extends Field {
    private BaseNode value;

    public BaseNode getValue() {
        return value;
    }

    public void setValue(BaseNode value) {
        this.value = value;
        changed();
    }

    void read(Parser p) {
        value = p.readNode(owner);
    }

    Object raw() {
        return value;
    }

    void store(Object v) {
        value = (BaseNode) v;
    }
}
