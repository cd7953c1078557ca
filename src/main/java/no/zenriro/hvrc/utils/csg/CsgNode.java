/*
 * Base of the CSG tree's nodes: each node has a name and a transform stored as translation,
 * rotation in Euler degrees, scale and pivot properties, and CsgOperation nodes link their
 * children back through parent. A property change marks the node changed and bubbles up to every
 * ancestor's hierarchyListeners. getLocalTransform builds a matrix from the properties, and the
 * world and root matrices chain these from the root down; setLocalTransform and setWorldTransform
 * decompose a matrix back into the properties. Static helpers walk the tree through getChildren.
 */
package no.zenriro.hvrc.utils.csg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.ListenerList;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Tuple3f;

@I18N
public abstract class CsgNode extends DefaultPropertyOwner implements Transformable {
    /**
     * Set by CsgOperation.add and cleared by removeChild; null means this node is a root.
     */
    protected CsgOperation parent = null;
    @I18N(bundle = "no/zenriro/hvrc/utils/i18n/i18n")
    public final Property<String> name = addObjectProperty("Name", "");
    public final Property<Vec3> translation = addObjectProperty("Translation", new Vec3());
    public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3());
    public final Property<Vec3> scale = addObjectProperty("Scale", new Vec3(1f, 1f, 1f));
    public final Property<Vec3> pivot = addObjectProperty("Pivot", new Vec3());
    /**
     * Receive this node's property changes and, through notifyHierarchyListeners, those of every
     * descendant; the event is null for child additions and removals.
     */
    public final ListenerList<PropertyChangeListener> hierarchyListeners = new ListenerList<>();

    /**
     * Places a root in world space; getWorldTransform and MyTransformParent read it only when
     * parent is null.
     */
    public Mat4 rootLocalToWorld = new Mat4();

    public CsgOperation getParent() {
        return parent;
    }

    @Override protected void ownerPropertyChange(PropertyChangeEvent evt) {
        super.ownerPropertyChange(evt);
        markAsChanged();
        notifyHierarchyListeners(evt);
    }

    /**
     * Bubbles the event to the root: each ancestor's listeners fire after this node's, nearest
     * first.
     */
    protected void notifyHierarchyListeners(PropertyChangeEvent evt) {
        for (PropertyChangeListener l : hierarchyListeners) {
            l.propertyChange(evt);
        }
        if (parent != null)
            parent.notifyHierarchyListeners(evt);
    }

    public void applyTo(TransformData transform) {
        transform.translation.set((Tuple3f) translation.get());
        transform.eulerDeg.set((Tuple3f) rotation.get());
        transform.scale.set((Tuple3f) scale.get());
        transform.pivot.set((Tuple3f) pivot.get());
    }

    public void set(TransformData transform) {
        translation.set(transform.translation);
        rotation.set(transform.eulerDeg);
        scale.set(transform.scale);
        pivot.set(transform.pivot);
    }

    /**
     * Rotation and scale sit between a move by the pivot and a move back, so they act about the
     * pivot point instead of the origin.
     */
    public Mat4 getLocalTransform() {
        Mat4 m = new Mat4();
        m.translate((Tuple3f) translation.get());
        Vec3 pivot = this.pivot.get();
        m.translate(pivot);
        m.rotateEulerDeg((Tuple3f) rotation.get());
        m.scale(scale.get());
        m.translate(new Vec3(pivot).scale_(-1));
        return m;
    }

    public void setLocalTransform(Transform3D m) {
        Vec3 rot = rotation.get();
        // Rotation is rewritten only when m's orientation differs from the current Euler angles;
        // different angle triples can give the same orientation, so this keeps the stored angles
        // stable when only translation or scale changed.
        if (!Mat4.getQuat4f(Mat4.fromEulerDeg(rot)).equals(Mat4.getQuat4f(m))) {
            rot = Mat4.getEulerDeg(m);
            rotation.set(rot);
        }
        scale.set(Mat4.getScale(m));
        if (((Object) pivot).equals(new Vec3())) {
            translation.set(Mat4.getTranslation(m));
        } else {
            // Builds the pivot, rotation and scale part as getLocalTransform does, inverts it and
            // multiplies m by it on the right, so the translation left in curr is the one that
            // reproduces m.
            Mat4 needed = new Mat4();
            Vec3 pivot = this.pivot.get();
            needed.translate(pivot);
            needed.rotateEulerDeg(rot);
            needed.scale(scale.get());
            needed.translate(new Vec3(pivot).scale_(-1));
            needed.invert();
            Mat4 curr = new Mat4(m);
            curr.mul(needed);
            translation.set(curr.getTranslation());
        }
    }

    public void setWorldTransform(Transform3D desiredWorldTransform) {
        if (parent == null) {
            setLocalTransform(desiredWorldTransform);
        } else {
            // local = inverse(parent world) × desired world, so parent world × new local gives the
            // desired transform back.
            Mat4 parentWorldTransform = parent.getWorldTransform();
            parentWorldTransform.invert();
            parentWorldTransform.mul(desiredWorldTransform);
            setLocalTransform(parentWorldTransform);
        }
    }

    /**
     * Product of local transforms from the root down to this node; unlike getWorldTransform it
     * leaves out rootLocalToWorld.
     */
    public Mat4 getLocalToRootTransform() {
        Mat4 lm = getLocalTransform();
        return parent == null
                ? lm
                : parent.getLocalToRootTransform().mul_(lm);
    }

    /**
     * For a root the result is rootLocalToWorld × local; for a child it is parent world × local,
     * recursing once per ancestor.
     */
    public Mat4 getWorldTransform() {
        Mat4 lm = getLocalTransform();
        return parent == null
                ? new Mat4(rootLocalToWorld).mul_(lm)
                : parent.getWorldTransform().mul_(lm);
    }

    /**
     * Collects the subtree root first, then keeps nodes of clazz; Array.newInstance gives the
     * array clazz as its runtime component type, so the E[] return holds.
     */
    public static <E> E[] getNodesByType(CsgNode root, Class<E> clazz) {
        ArrayList<CsgNode> tmp = new ArrayList<>();
        CsgNode.traverseInOrder(root, tmp, null);
        ArrayList<Object> tmp2 = new ArrayList<>();
        for (CsgNode n : tmp) {
            if (clazz.isInstance(n)) {
                tmp2.add(n);
            }
        }
        return tmp2.toArray((E[]) Array.newInstance(clazz, tmp2.size()));
    }

    /**
     * Visits a node before its children. A callback returning false leaves out that node and its
     * whole subtree, a null callback visits everything, and a null result throws
     * NullPointerException on unboxing.
     */
    public static void traverseInOrder(CsgNode n, ArrayList<CsgNode> res, Function<CsgNode, Boolean> runCallbackAndReturnIfSubTreeShouldBeTraversed) {
        if (runCallbackAndReturnIfSubTreeShouldBeTraversed != null) {
            Boolean run = runCallbackAndReturnIfSubTreeShouldBeTraversed.apply(n);
            if (!run)
                return;
        }
        res.add(n);
        for (CsgNode child : getChildren(n))
            traverseInOrder(child, res, runCallbackAndReturnIfSubTreeShouldBeTraversed);
    }

    public static List<CsgNode> getChildren(CsgNode n) {
        List<CsgNode> l = new ArrayList<>();
        if (n instanceof CsgOperation)
            l.addAll(((CsgOperation) n).getChildren());
        return l;
    }

    public CsgNode getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    public CsgNode getParentRef() {
        return parent;
    }

    public String treeToString(int spaces) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spaces; i++) sb.append(' ');
        sb.append(getClass().getSimpleName()).append(' ').append(name.get()).append("\n");
        if (this instanceof CsgOperation)
            for (CsgNode n : ((CsgOperation) this).getChildren())
                sb.append(n.treeToString(spaces + 1));
        return sb.toString();
    }

    /**
     * Gives TransformData the transform the node's local values sit under: the parent's world
     * transform, or a new Mat4 from rootLocalToWorld for a root.
     */
    class MyTransformParent implements TransformData.TransformParent {
        @Override public Mat4 getWorldTransform() {
            return CsgNode.this.parent != null ? CsgNode.this.parent.getWorldTransform() : new Mat4(rootLocalToWorld);
        }
        @Override public String toString() { return "TransformTG parent"; }

    }

    @Override public TransformData getTransformData() {
        TransformData t = new TransformData();
        t.parent = new MyTransformParent();
        t.translation.set((Tuple3f) translation.get());
        t.eulerDeg.set((Tuple3f) rotation.get());
        t.scale.set((Tuple3f) scale.get());
        t.pivot.set((Tuple3f) pivot.get());
        if (t.parent != null) {
        }
        return t;
    }

    @Override public CsgNode setTransformData(TransformData transform) {
        Mat4.calculateDifference(transform.getWorldTransform(), parent != null ? parent.getWorldTransform() : new Mat4());

        translation.set(transform.translation);
        rotation.set(transform.eulerDeg);
        scale.set(transform.scale);
        pivot.set(transform.pivot);
        return this;
    }

    /**
     * Makes the copy by writing this node to XML with CsgIO and reading it back.
     */
    public CsgNode createDeepClone() {
        return CsgIO.fromXml(CsgIO.toXml(this));
    }

    @Override public String toString() {
        return "CsgNode{" +
                "name=" + name.get() +
                '}';
    }
}
