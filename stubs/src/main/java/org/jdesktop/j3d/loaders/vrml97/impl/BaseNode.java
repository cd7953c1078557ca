/*
 * Stand-in for the VRML97 loader's node base class (no registry serves that loader): a parsed VRML
 * node, its DEF name, the node holding it and the Java 3D group it was placed under.
 */
package org.jdesktop.j3d.loaders.vrml97.impl;

public abstract class BaseNode {
    String type;
    String defName;
    BaseNode parent;
    /** The Java 3D group built for the grouping node that holds this node. */
    org.jogamp.java3d.Node j3dParent;
    /** What the scene builder made of this node: a Java 3D node or node component, or null. */
    Object j3d;
    /** How many places hold this node: one for its DEF, one more for each USE. */
    int uses;

    /** The VRML node type name, e.g. "Transform". */
    public String getType() {
        return type;
    }

    /** The DEF name, or null. */
    public String getDefName() {
        return defName;
    }

    /** The VRML node that first held this one, or null at the top of a file. */
    public BaseNode getBaseNodeParent() {
        return parent;
    }

    /**
     * The Java 3D group made for the grouping node this node sits in; for a sensor this is the
     * group whose geometry it senses.
     */
    public org.jogamp.java3d.Node getParent() {
        return j3dParent;
    }

    /**
     * The named field; "set_x" and "x_changed" name the exposedField x, and "x" names the eventOut
     * x_changed.
     */
    public abstract Field getField(String name);

    @Override
    public String toString() {
        return (defName == null ? "" : "DEF " + defName + " ") + type;
    }
}
