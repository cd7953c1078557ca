/* Stand-in for the VRML97 loader's MFNode field (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.util.ArrayList;
import java.util.List;

public class MFNode extends MField {
    List<BaseNode> values = new ArrayList<BaseNode>();

    public int getSize() {
        return values.size();
    }

    void read(Parser p) {
        values = p.readNodes(owner);
    }

    Object raw() {
        return new ArrayList<BaseNode>(values);
    }

    @SuppressWarnings("unchecked")
    void store(Object v) {
        values = new ArrayList<BaseNode>((List<BaseNode>) v);
    }
}
