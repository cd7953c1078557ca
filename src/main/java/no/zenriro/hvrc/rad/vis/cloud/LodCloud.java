package no.zenriro.hvrc.rad.vis.cloud;

import java.util.Arrays;

import no.zenriro.hvrc.rad.vis.util.ColoredGeometryJ3D;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.vecmath.Point3f;

/**
 * Point clouds that thin out with distance: near the viewer all points are drawn, farther away a
 * half and then a quarter of them.
 */
public class LodCloud {

    public static Node createLodCloudMeshGeometry(LodCloudMesh mesh, int pointSize, boolean use2Points, Node viewNode) {
        BranchGroup bg = createLodPoints(mesh.coords, mesh.colors, new PointParameters(pointSize, use2Points), mesh.lower, mesh.upper);
        if (use2Points) {
            ColoredGeometryJ3D.enableTransparencySorting(viewNode);
        }
        return bg;
    }

    /**
     * Points (xyz) with RGBA colours, switched by distance to the box centre in steps of two
     * box diagonals. Points must be in random order.
     */
    public static BranchGroup createLodPoints(float[] coords, float[] colors, PointParameters parameters, Vec3 lower, Vec3 upper) {
        BranchGroup bg = SGUtils.createBranchGroup();
        int count = coords.length / 3;
        if (count == 0) {
            return bg;
        }
        Switch sw = new Switch(0);
        sw.setCapability(Switch.ALLOW_SWITCH_WRITE);
        for (int level = 0; level < 3; level++) {
            int n = Math.max(1, count >> level);
            BranchGroup group = new BranchGroup();
            group.addChild(createPoints(coords, colors, n, parameters.pointSize, 1f));
            if (parameters.use2Points) {
                group.addChild(createPoints(coords, colors, n, 2 * parameters.pointSize, 0.25f));
            }
            sw.addChild(group);
        }
        float diagonal = (float) Math.sqrt(sq(upper.x - lower.x) + sq(upper.y - lower.y) + sq(upper.z - lower.z));
        float step = Math.max(1e-3f, 2 * diagonal);
        DistanceLOD lod = new DistanceLOD(new float[] {step, 2 * step},
                new Point3f((lower.x + upper.x) / 2, (lower.y + upper.y) / 2, (lower.z + upper.z) / 2));
        lod.addSwitch(sw);
        lod.setSchedulingBounds(SGUtils.infiniteSphere);
        bg.addChild(sw);
        bg.addChild(lod);
        return bg;
    }

    private static float sq(float f) {
        return f * f;
    }

    /**
     * The first n points with their colours' alpha multiplied by alpha.
     */
    static Shape3D createPoints(float[] coords, float[] colors, int n, float size, float alpha) {
        PointArray points = new PointArray(n, GeometryArray.COORDINATES | GeometryArray.COLOR_4);
        points.setCoordinates(0, Arrays.copyOf(coords, 3 * n));
        float[] c = Arrays.copyOf(colors, 4 * n);
        for (int i = 3; i < c.length; i += 4) {
            c[i] *= alpha;
        }
        points.setColors(0, c);
        return new Shape3D(points, ColoredGeometryJ3D.createAppearance(alpha < 1, false, false, size));
    }
}
