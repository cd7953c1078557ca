/* Stand-in for the VRML97 loader's vrml.node.Node (no registry serves that loader): the outside view of a parsed node. */
package vrml.node;

import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;

/** The value type of a scene's define table; it wraps the parsed node. */
public class Node {
    private final BaseNode impl;

    public Node(BaseNode impl) {
        this.impl = impl;
    }

    public BaseNode getImpl() {
        return impl;
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
