/*
 * Wraps a MarchingSquare's triangles and its lines in one Java3D branch group, both unlit and
 * filled, with the lines two units wide.
 */
package no.zenriro.hvrc.rad.vis.marchingsquare;

import no.zenriro.hvrc.rad.vis.util.ColoredGeometryJ3D;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;

/**
 * Java3D shapes of a MarchingSquare's current bands and lines.
 */
public class MarchingSquareJ3D {

    public static Node createGeometry(MarchingSquare marchingSquare) {
        BranchGroup bg = SGUtils.createBranchGroup();
        // createShape returns null for empty geometry, so each shape is added only when present
        // and the group may end up empty.
        Shape3D bands = ColoredGeometryJ3D.createShape(marchingSquare.getTriangles(), false, false, 1);
        if (bands != null) {
            bg.addChild(bands);
        }
        Shape3D lines = ColoredGeometryJ3D.createShape(marchingSquare.getLines(), false, false, 2);
        if (lines != null) {
            bg.addChild(lines);
        }
        return bg;
    }
}
