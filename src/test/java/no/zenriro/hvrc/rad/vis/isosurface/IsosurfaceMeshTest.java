/*
 * Samples 1/r² on a uniform grid and extracts the level-1 isosurface, the unit sphere. It then
 * checks three things: every edge borders two triangles, every vertex lies near radius 1, and the
 * signed volume enclosed equals the unit ball's.
 */
package no.zenriro.hvrc.rad.vis.isosurface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.UniformGrid;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3i;
import org.junit.jupiter.api.Test;

class IsosurfaceMeshTest {

    /**
     * A point-source-like field 1/r^2 on a grid has its level-1 surface on the unit sphere: the
     * mesh must be closed (every edge shared by two triangles), lie at radius 1 and face out.
     */
    @Test
    void sphereFieldGivesClosedSurfaceAtRadius() {
        // Spans -2..2 on each axis; the tolerance below takes the cell size as 4/24.
        UniformGrid grid = new UniformGrid(new Vec3(-2, -2, -2), new Vec3(2, 2, 2), new Point3i(24, 24, 24));
        float[] coords = grid.createWorldCoordsRef();
        float[] values = new float[coords.length / 3];
        for (int i = 0; i < values.length; i++) {
            float x = coords[3 * i], y = coords[3 * i + 1], z = coords[3 * i + 2];
            // The 1e-6 keeps the value finite if a grid point falls on the origin.
            values[i] = 1 / (x * x + y * y + z * z + 1e-6f);
        }
        ColorRamp ramp = new ColorRamp(new float[] {1f}, new Color4f[] {new Color4f(1, 0, 0, 1)});
        IsosurfaceMesh.Surface s = new IsosurfaceMesh(grid, ramp, values).surfaces.get(0);

        assertTrue(s.indices.length > 300);
        Map<Long, Integer> edges = new HashMap<>();
        double volume = 0;
        for (int t = 0; t < s.indices.length; t += 3) {
            for (int k = 0; k < 3; k++) {
                long a = s.indices[t + k], b = s.indices[t + (k + 1) % 3];
                // The smaller index goes in the high 32 bits and the larger in the low bits, so
                // both triangles sharing an edge map it to one key whatever their winding.
                edges.merge(Math.min(a, b) << 32 | Math.max(a, b), 1, Integer::sum);
            }
            float[] p = new float[9];
            for (int k = 0; k < 3; k++) {
                System.arraycopy(s.coords, 3 * s.indices[t + k], p, 3 * k, 3);
            }
            // The determinant over 6 is the signed volume of the tetrahedron from the origin to
            // the triangle. Over a closed mesh these sum to the enclosed volume, positive only if
            // the triangles face out.
            volume += (p[0] * (p[4] * p[8] - p[5] * p[7]) - p[1] * (p[3] * p[8] - p[5] * p[6]) + p[2] * (p[3] * p[7] - p[4] * p[6])) / 6;
        }
        assertTrue(edges.values().stream().allMatch(n -> n == 2), "every edge is shared by exactly two triangles");
        for (int i = 0; i < s.coords.length; i += 3) {
            double r = Math.sqrt(s.coords[i] * s.coords[i] + s.coords[i + 1] * s.coords[i + 1] + s.coords[i + 2] * s.coords[i + 2]);
            // A quarter cell is 0.25 * 4/24, about 0.042.
            assertEquals(1, r, 0.25 * 4 / 24, "within a quarter cell of the unit sphere");
        }
        // Inward-facing triangles would give about -4.19 instead of +4.19.
        assertEquals(4 * Math.PI / 3, volume, 0.1, "outward facing triangles enclose the unit ball");
    }
}
