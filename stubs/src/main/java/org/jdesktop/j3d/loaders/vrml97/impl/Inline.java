/* Stand-in for the VRML97 loader's Inline node (no registry serves that loader). */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.util.Hashtable;

/** A VRML97 Inline; after loading it holds the DEF names of the file it brought in. */
public class Inline extends Node {
    Hashtable<String, Object> defineTable = new Hashtable<String, Object>();

    /** DEF name to vrml.node.Node for the inlined file. */
    public Hashtable<String, Object> getDefineTable() {
        return defineTable;
    }
}
