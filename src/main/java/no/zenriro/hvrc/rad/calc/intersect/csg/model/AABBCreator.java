package no.zenriro.hvrc.rad.calc.intersect.csg.model;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Axis aligned bounds of a solid model. A model without volume gets a zero box at the origin.
 */
public class AABBCreator {

    public static BBox createAABB(Node node) {
        float[] b = Node.emptyBounds();
        node.addBounds(b);
        if (Node.isEmpty(b)) {
            return new BBox(new Vec3(), new Vec3());
        }
        return new BBox(new Vec3(b[0], b[1], b[2]), new Vec3(b[3], b[4], b[5]));
    }
}
