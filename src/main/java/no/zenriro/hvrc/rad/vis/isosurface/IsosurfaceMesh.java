package no.zenriro.hvrc.rad.vis.isosurface;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.IndexedTriangleSink;
import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.GeometryParameters;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.marchingcube.Cube;
import no.zenriro.hvrc.rad.vis.progress.PollableProgressTree;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3i;

/**
 * The surfaces where the sampled field crosses each level of a colour ramp, in the grid's local
 * space. A surface encloses the values above its level and faces outwards.
 */
public class IsosurfaceMesh {

    public static class Surface {
        public final float level;
        public final Color4f color;
        public final float[] coords;
        public final int[] indices;

        public Surface(float level, Color4f color, float[] coords, int[] indices) {
            this.level = level;
            this.color = color;
            this.coords = coords;
            this.indices = indices;
        }
    }

    /**
     * One surface per ramp level, lowest level first; surfaces of levels the field never
     * crosses have no triangles.
     */
    public final List<Surface> surfaces = new ArrayList<>();

    /**
     * Samples the calculator on the grid and extracts the surfaces.
     */
    public IsosurfaceMesh(GeometryParameters params, PollableProgressTree progress) {
        this(params.grid, params.colorRamp, params.calculator.getRadiation(progress, params.grid.createWorldCoordsRef()));
    }

    /**
     * @param values one value per grid sample, in the grid's sample order
     */
    public IsosurfaceMesh(RadiationGrid grid, ColorRamp ramp, float[] values) {
        for (int i = 0; i < ramp.getLevelCount(); i++) {
            IndexedTriangleSink sink = extract(grid, values, ramp.getLevel(i));
            surfaces.add(new Surface(ramp.getLevel(i), ramp.getLevelColor(i), sink.getCoords(), sink.getIndices()));
        }
    }

    /**
     * Marches every grid cell and collects the surface value == iso.
     */
    public static IndexedTriangleSink extract(RadiationGrid grid, float[] values, float iso) {
        IndexedTriangleSink sink = new IndexedTriangleSink(new Appearance());
        Point3i n = grid.getSampleCounts();
        Vec3 o = grid.getSampleOrigin(), d = grid.getCellSize3();
        Cube cube = new Cube();
        float[] corner = new float[8];
        for (int k = 0; k + 1 < n.z; k++) {
            for (int j = 0; j + 1 < n.y; j++) {
                for (int i = 0; i + 1 < n.x; i++) {
                    boolean above = false, below = false;
                    for (int c = 0; c < 8; c++) {
                        corner[c] = values[grid.getSampleIndex(i + (c & 1), j + (c >> 1 & 1), k + (c >> 2 & 1))];
                        if (corner[c] > iso) above = true; else below = true;
                    }
                    if (above && below) {
                        cube.set(o.x + i * d.x, o.y + j * d.y, o.z + k * d.z,
                                o.x + (i + 1) * d.x, o.y + (j + 1) * d.y, o.z + (k + 1) * d.z, corner);
                        cube.generate(iso, sink);
                    }
                }
            }
        }
        return sink;
    }
}
