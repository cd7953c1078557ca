/*
 * Interior node of the CSG tree: holds an operator (union, difference or intersection) and an
 * ordered child list, and points each added child's parent back at itself. Adding or removing a
 * child fires notifyHierarchyListeners with a null event, which reaches this node's listeners and
 * every ancestor's.
 */
package no.zenriro.hvrc.utils.csg;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;

@I18N
public class CsgOperation extends CsgNode {
    public final Property<Operator> operator = addObjectProperty("Operator", Operator.UNION);
    private final List<CsgNode>     children = new ArrayList<>();

    public CsgOperation() {
        publicFields.remove(operator);
        publicFields.add(1, operator);
    }

    /**
     * Returns a copy, so editing it touches neither children nor parent links; use add and
     * removeChild.
     */
    public List<CsgNode> getChildren() {
        return new ArrayList<>(children);
    }

    public CsgNode get(int idx) {
        return children.get(idx);
    }

    public int getIndexOfChild(CsgNode child) {
        return children.indexOf(child);
    }

    public int size() {
        return children.size();
    }

    public void addAll(List<CsgNode> childrenList) {
        for (CsgNode n : childrenList)
            add(n);
    }

    public boolean removeChild(CsgNode child) {
        if (child.parent == this) {
            child.parent = null;
            if (children.remove(child)) {
                notifyHierarchyListeners(null);
                return true;
            }
        }
        return false;
    }

    public void add(CsgNode child) {
        // A child that already has a parent only gets a warning on stderr; it is then re-pointed
        // here but stays in its old parent's list, so detach it with removeChild first.
        if (child.parent != null)
            System.err.println("EditorNode already have a parent");
        child.parent = this;
        children.add(child);
        notifyHierarchyListeners(null);
    }

    public void add(int idx, CsgNode child) {
        if (child.parent != null)
            System.err.println("EditorNode already have a parent");
        child.parent = this;
        children.add(idx, child);
        notifyHierarchyListeners(null);
    }

    @Override public String toString() {
        return "CsgOperation{" +
                "operator=" + operator +
                ", children=" + children +
                '}';
    }

    public enum Operator {
        UNION, DIFFERENCE, INTERSECTION;
        /**
         * The text comes from CsgI18N, so toString gives a localised label; name() is the stable
         * key.
         */
        @Override public String toString() { return CsgI18N.get(name()); }
    }
}
