/* Stand-in for the VRML97 loader's scene (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97;

import java.util.Hashtable;

import org.jogamp.java3d.Light;
import org.jogamp.java3d.loaders.SceneBase;

/**
 * A loaded VRML97 world: the Java 3D scene with, beside it, the DEF names of the VRML nodes and
 * the number of triangles made.
 */
public class VrmlScene extends SceneBase {
    final Hashtable<String, Object> defineTable = new Hashtable<String, Object>();
    int numTris;

    /** DEF name to vrml.node.Node. */
    public Hashtable<String, Object> getDefineTable() {
        return defineTable;
    }

    public int getNumTris() {
        return numTris;
    }

    /** The lights, or an empty array when there are none. */
    @Override
    public Light[] getLightNodes() {
        Light[] lights = super.getLightNodes();
        return lights == null ? new Light[0] : lights;
    }
}
