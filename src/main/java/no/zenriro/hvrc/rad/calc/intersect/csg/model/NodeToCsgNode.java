/*
 * Rebuilds an editable CSG tree from a solid model by recursion. Each operation becomes a CSG
 * operation with the matching operator, and its children are converted in list order. Each
 * primitive becomes the CSG primitive of its kind, built from its size fields and its
 * local-to-world matrix. Names carry over unchanged.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgCone;
import no.zenriro.hvrc.utils.csg.CsgCylinder;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.csg.CsgTorus;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Turns a solid model back into an editable CSG tree. Operations get identity transforms and
 * every primitive carries its full placement.
 */
public class NodeToCsgNode {

    public static CsgNode toCsgNode(Node node) {
        if (node instanceof Operation op) {
            CsgOperation operation = PropertyOwnerFactory.create(CsgOperation.class);
            operation.name.set(node.name);
            // Difference and Intersection are tested first, so every other operation subclass maps
            // to UNION.
            operation.operator.set(op instanceof Difference ? CsgOperation.Operator.DIFFERENCE
                    : op instanceof Intersection ? CsgOperation.Operator.INTERSECTION : CsgOperation.Operator.UNION);
            for (Node child : op.children) {
                operation.add(toCsgNode(child));
            }
            return operation;
        }
        // Every node must be an operation or a primitive; anything else throws ClassCastException
        // at this cast.
        Primitive p = (Primitive) node;
        Mat4 m = new Mat4(p.localToWorld);
        if (p instanceof Box b) {
            return CsgBox.create(node.name, new Vec3(b.sizeX, b.sizeY, b.sizeZ), m);
        } else if (p instanceof Sphere s) {
            return CsgSphere.create(node.name, s.radius, m);
        } else if (p instanceof Cylinder c) {
            return CsgCylinder.create(node.name, c.radius, c.height, m);
        } else if (p instanceof Cone c) {
            return CsgCone.create(node.name, c.radius, c.height, m);
        }
        // Torus is the last kind handled, so any other primitive subclass throws
        // ClassCastException here.
        Torus t = (Torus) p;
        return CsgTorus.create(node.name, t.majorRadius, t.minorRadius, m);
    }
}
