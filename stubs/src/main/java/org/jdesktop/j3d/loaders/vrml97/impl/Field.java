/*
 * Stand-in for the VRML97 loader's field model (no registry serves that loader): a typed value of a
 * node, with ROUTE connections along which each change is sent on.
 */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A field, eventIn, eventOut or exposedField of a {@link Node}. Setting a value notifies the owner
 * and then every field routed from this one.
 */
public abstract class Field {
    public static final int FIELD = 0;
    public static final int EVENT_IN = 1;
    public static final int EVENT_OUT = 2;
    public static final int EXPOSED_FIELD = 3;

    /** One of FIELD, EVENT_IN, EVENT_OUT and EXPOSED_FIELD. */
    public int fieldType;
    String fieldName;
    /** The VRML type name, e.g. "SFVec3f". */
    String vrmlType;
    Node owner;
    private final List<Field> connections = new ArrayList<Field>();
    private boolean firing;

    public String getFieldName() {
        return fieldName;
    }

    /** The node this field belongs to. */
    public BaseNode getOwnerNode() {
        return owner;
    }

    /** The fields this one is routed to. */
    public List<Field> getConnections() {
        return connections;
    }

    void connect(Field to) {
        connections.add(to);
    }

    /** Reads a value of this field's type from the parser. */
    abstract void read(Parser p);

    /** The value, as a copy where it is an array. */
    abstract Object raw();

    /** Stores a value given in the form raw() returns, without sending it on. */
    abstract void store(Object value);

    /**
     * Tells the owner and sends the value along the routes. A route loop ends where it reaches a
     * field that is still sending.
     */
    protected void changed() {
        if (firing)
            return;
        firing = true;
        try {
            if (owner != null)
                owner.fieldChanged(this);
            for (Field to : connections) {
                try {
                    to.store(raw());
                } catch (ClassCastException e) {
                    continue; // a route between fields of different types carries nothing
                }
                to.changed();
            }
        } finally {
            firing = false;
        }
    }

    /** A new, empty field of the named VRML type, or null for a type this loader does not know. */
    static Field create(String type) {
        Field f = make(type);
        if (f != null)
            f.vrmlType = type;
        return f;
    }

    private static Field make(String type) {
        switch (type) {
            case "SFBool": return new SFBool();
            case "SFInt32": return new SFInt32();
            case "SFFloat": return new SFFloat();
            case "SFTime": return new SFTime();
            case "SFString": return new SFString();
            case "SFVec2f": return new SFVec2f();
            case "SFVec3f": return new SFVec3f();
            case "SFColor": return new SFColor();
            case "SFRotation": return new SFRotation();
            case "SFNode": return new SFNode();
            case "SFImage": return new MFInt32(true);
            case "MFInt32": return new MFInt32(false);
            case "MFFloat": return new MFFloat();
            case "MFTime": return new MFFloat();
            case "MFVec2f": return new MFVec2f();
            case "MFVec3f": return new MFVec3f();
            case "MFColor": return new MFColor();
            case "MFRotation": return new MFRotation();
            case "MFString": return new MFString();
            case "MFNode": return new MFNode();
            default: return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + fieldName;
    }
}
