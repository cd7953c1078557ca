/*
 * Rebuilds an editable CSG tree as solid model nodes, one level per recursive call. Each level
 * combines its parent's placement with its own local transform and passes the result down to its
 * children. Operations become Difference, Intersection or Union, holding the converted children in
 * their original order. Shapes become the matching primitive, built from their current property
 * values. Every converted node also takes the name of its source.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.model;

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
 * Turns an editable CSG tree into the solid model used for ray cutting and distances.
 */
public class CsgNodeToNode {

    /**
     * @param parentToSpace placement of the tree's parent space; the node's own local transform
     *                      is applied inside it (the root's rootLocalToWorld is not)
     */
    public static Node toNode(CsgNode csgNode, Mat4 parentToSpace) {
        // Each level adds its own local transform to its parent's placement, so the children
        // inherit the whole chain above them.
        Mat4 m = new Mat4(parentToSpace).mul_(csgNode.getLocalTransform());
        Node node;
        if (csgNode instanceof CsgOperation operation) {
            Operation op;
            switch (operation.operator.get()) {
                case DIFFERENCE:
                    op = new Difference();
                    break;
                case INTERSECTION:
                    op = new Intersection();
                    break;
                // Any operator other than DIFFERENCE or INTERSECTION becomes a union.
                default:
                    op = new Union();
            }
            for (CsgNode child : operation.getChildren()) {
                op.add(toNode(child, m));
            }
            node = op;
        } else if (csgNode instanceof CsgBox box) {
            Vec3 size = box.size.get();
            node = new Box(size.x, size.y, size.z, m);
        } else if (csgNode instanceof CsgSphere sphere) {
            node = new Sphere(sphere.radius.get(), m);
        } else if (csgNode instanceof CsgCylinder cylinder) {
            node = new Cylinder(cylinder.radius.get(), cylinder.height.get(), m);
        } else if (csgNode instanceof CsgCone cone) {
            node = new Cone(cone.radius.get(), cone.height.get(), m);
        } else if (csgNode instanceof CsgTorus torus) {
            node = new Torus(torus.majorRadius.get(), torus.minorRadius.get(), m);
        } else {
            // A node type with no matching primitive stops the whole conversion with an exception
            // instead of leaving a gap in the model.
            throw new IllegalArgumentException("Unknown CSG node " + csgNode.getClass().getName());
        }
        node.name = csgNode.name.get();
        return node;
    }
}
