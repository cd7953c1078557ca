package no.zenriro.hvrc.create.layouttool.layout.input;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An invisible, two-sided square that the scene picker can still hit. Editors place it through
 * a point (setTransform) and filter picks to it (ObjectPicker.filterSelectionToNode with getRoot),
 * so that dragging follows a plane instead of whatever lies under the cursor.
 */
public class PickQuad {

    private final BranchGroup root = new BranchGroup();
    private final TransformGroup tg = new TransformGroup();

    /**
     * @param size half the side of the square
     * @param normalAxis the local axis the square faces along: 0 = x (quad in the yz plane),
     *        1 = y (xz plane), 2 = z (xy plane)
     */
    public PickQuad(float size, int normalAxis) {
        root.setCapability(BranchGroup.ALLOW_DETACH);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        // The two in-plane axes follow the normal axis cyclically: x -> (y, z), y -> (z, x), z -> (x, y).
        int u = (normalAxis + 1) % 3;
        int v = (normalAxis + 2) % 3;
        float[][] corners = {{-size, -size}, {size, -size}, {size, size}, {-size, size}};
        QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.NORMALS);
        float[] normal = new float[3];
        normal[normalAxis] = 1;
        for (int i = 0; i < 4; i++) {
            float[] p = new float[3];
            p[u] = corners[i][0];
            p[v] = corners[i][1];
            quad.setCoordinate(i, new Point3f(p));
            quad.setNormal(i, new Vector3f(normal));
        }

        Appearance appearance = new Appearance();
        appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                PolygonAttributes.CULL_NONE, 0f));
        // Invisible shapes are not drawn but are still picked.
        RenderingAttributes ra = new RenderingAttributes();
        ra.setVisible(false);
        appearance.setRenderingAttributes(ra);

        tg.addChild(new Shape3D(quad, appearance));
        root.addChild(tg);
    }

    /**
     * The group to attach to (and detach from) the scene.
     */
    public BranchGroup getRoot() {
        return root;
    }

    /**
     * Places the square in world space; it lies in the plane given by the constructor's normal
     * axis of this transform.
     */
    public void setTransform(Transform3D transform) {
        tg.setTransform(transform);
    }
}
