/*
 * Turns scalar field samples into lit, opaque Java3D boxes. Each sample becomes twelve triangles
 * in a ColoredGeometry, and each geometry becomes one shape in a branch group. The entry taking
 * meshes flattens the boxes of all layers and passes on the colour ramp from the parameters. The
 * other entry puts the boxes either into one geometry or into one geometry per colour.
 */
package no.zenriro.hvrc.rad.vis.scalar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometry;
import no.zenriro.hvrc.rad.vis.util.ColoredGeometryJ3D;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color4f;

/**
 * Java3D boxes of scalar field data.
 */
public class ScalarFieldCreator {
    /**
     * Each row lists one box face as four corner indices. Bit 0 of a corner index selects +x, bit
     * 1 +y and bit 2 +z, so {0, 2, 3, 1} is the -z face.
     */
    private static final int[][] FACES = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};

    public static BranchGroup create(List<ScalarFieldMesh> meshes, GeometryParameters params, boolean aggregateCells, Node viewNode) {
        List<ScalarFieldMesh.Data> all = new ArrayList<>();
        for (ScalarFieldMesh mesh : meshes) {
            all.addAll(mesh.boxes);
        }
        return create(all, params.colorRamp, aggregateCells, viewNode);
    }

    /**
     * With aggregateCells all boxes form one shape; otherwise boxes of each colour form their own
     * shape. Boxes are lit and opaque, so viewNode needs no sorting set up.
     */
    public static BranchGroup create(List<ScalarFieldMesh.Data> data, ColorRamp colorRamp, boolean aggregateCells, Node viewNode) {
        Map<Color4f, ColoredGeometry> groups = new LinkedHashMap<>();
        for (ScalarFieldMesh.Data d : data) {
            // When aggregating, one fresh key sends every box to a single geometry. Otherwise
            // Color4f compares by value, so boxes of equal colour share a geometry, and the
            // LinkedHashMap keeps the shapes in first-seen order.
            Color4f key = aggregateCells ? new Color4f() : d.color;
            ColoredGeometry g = groups.computeIfAbsent(key, k -> new ColoredGeometry(3, false));
            addBox(g, d);
        }
        BranchGroup bg = SGUtils.createBranchGroup();
        for (ColoredGeometry g : groups.values()) {
            Shape3D shape = ColoredGeometryJ3D.createShape(g, true, false, 1);
            if (shape != null) {
                bg.addChild(shape);
            }
        }
        return bg;
    }

    private static void addBox(ColoredGeometry g, ScalarFieldMesh.Data d) {
        float[] c = new float[24];
        for (int i = 0; i < 8; i++) {
            // Each bit of i picks -0.5 or +0.5 of the size on its axis; i = 5 (binary 101) lies at
            // center + (0.5, -0.5, 0.5) times the size.
            c[3 * i] = d.center.x + ((i & 1) == 0 ? -0.5f : 0.5f) * d.size.x;
            c[3 * i + 1] = d.center.y + ((i & 2) == 0 ? -0.5f : 0.5f) * d.size.y;
            c[3 * i + 2] = d.center.z + ((i & 4) == 0 ? -0.5f : 0.5f) * d.size.z;
        }
        for (int[] f : FACES) {
            // Each quad splits into triangles f0, f1, f2 and f0, f2, f3, which share the diagonal
            // f0-f2.
            int[] tri = {f[0], f[1], f[2], f[0], f[2], f[3]};
            float[] p = new float[18];
            for (int k = 0; k < 6; k++) {
                System.arraycopy(c, 3 * tri[k], p, 3 * k, 3);
            }
            g.add(d.color, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
            g.add(d.color, p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16], p[17]);
        }
    }
}
