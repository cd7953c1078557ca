/* Stand-in for the VRML97 loader's node class (no registry serves that loader): a node with its fields. */
package org.jdesktop.j3d.loaders.vrml97.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Node extends BaseNode {
    /** The fields by name, in the order of the VRML97 node specification. */
    public final Map<String, Field> FieldSpec = new LinkedHashMap<String, Field>();
    /** For the first node of a PROTO body: the PROTO's fields and the inner fields bound to them by IS. */
    Map<String, List<Field>> isLinks;
    /** Set by the scene builder to carry field changes into the Java 3D objects it made. */
    Consumer<Field> listener;

    void add(String name, int fieldType, Field f) {
        f.fieldName = name;
        f.fieldType = fieldType;
        f.owner = this;
        FieldSpec.put(name, f);
    }

    public Field getField(String name) {
        Field f = FieldSpec.get(name);
        if (f == null && name.startsWith("set_"))
            f = FieldSpec.get(name.substring(4));
        if (f == null && name.endsWith("_changed"))
            f = FieldSpec.get(name.substring(0, name.length() - 8));
        if (f == null)
            f = FieldSpec.get(name + "_changed");
        if (f == null && isLinks != null) {
            List<Field> bound = isLinks.get(name.startsWith("set_") && !isLinks.containsKey(name) ? name.substring(4) : name);
            if (bound != null)
                f = bound.get(0);
        }
        return f;
    }

    /** Called when a field's value changed, before the value is sent along routes. */
    void fieldChanged(Field f) {
        if (listener != null)
            listener.accept(f);
    }

    float[] floats(String name) {
        Field f = FieldSpec.get(name);
        return f instanceof SFFloats ? ((SFFloats) f).value : ((MFFloats) f).values;
    }

    float number(String name) {
        Field f = FieldSpec.get(name);
        return f instanceof SFInt32 ? ((SFInt32) f).getValue() : ((SFFloat) f).getValue();
    }

    boolean bool(String name) {
        return ((SFBool) FieldSpec.get(name)).getValue();
    }

    int[] ints(String name) {
        return ((MFInt32) FieldSpec.get(name)).values;
    }

    String[] strings(String name) {
        Field f = FieldSpec.get(name);
        return f instanceof SFString ? new String[]{((SFString) f).getValue()} : ((MFString) f).values;
    }

    Node node(String name) {
        Field f = FieldSpec.get(name);
        BaseNode n = f == null ? null : ((SFNode) f).getValue();
        return n instanceof Node ? (Node) n : null;
    }

    List<BaseNode> nodes(String name) {
        return ((MFNode) FieldSpec.get(name)).values;
    }
}
