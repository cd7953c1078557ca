/*
 * Picks each triangle by area from a running sum of triangle areas, then places the point inside
 * it with random barycentric weights. coords holds x, y, z for each vertex, and indices holds
 * three vertex numbers per triangle.
 */
package no.zenriro.hvrc.rad.dosim.split;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.rad.calc.model.Mesh;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.lambda.FloatSupplier;

/**
 * Random points spread evenly over the surface of a triangle mesh.
 */
public class RandomPointsOnMeshGenerator {

    public static float[] getAreaPerTriangle(Mesh mesh) {
        float[] c = mesh.coords;
        int[] idx = mesh.indices;
        float[] areas = new float[idx.length / 3];
        for (int t = 0; t < areas.length; t++) {
            int a = 3 * idx[3 * t], b = 3 * idx[3 * t + 1], d = 3 * idx[3 * t + 2];
            float ux = c[b] - c[a], uy = c[b + 1] - c[a + 1], uz = c[b + 2] - c[a + 2];
            float vx = c[d] - c[a], vy = c[d + 1] - c[a + 1], vz = c[d + 2] - c[a + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // Half the length of the cross product of two edges is the triangle's area.
            areas[t] = 0.5f * (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        }
        return areas;
    }

    /**
     * count points, each on a triangle picked with a chance equal to its share of the area and
     * evenly placed on it; random gives numbers in 0..1.
     */
    public static List<Vec3> generateRandomPointsOnSurface(Mesh mesh, FloatSupplier random, int count) {
        float[] areas = getAreaPerTriangle(mesh);
        float[] cumulative = new float[areas.length];
        float sum = 0;
        for (int i = 0; i < areas.length; i++) {
            sum += areas[i];
            cumulative[i] = sum;
        }
        List<Vec3> points = new ArrayList<>(count);
        if (areas.length == 0 || sum <= 0) {
            return points;
        }
        float[] c = mesh.coords;
        int[] idx = mesh.indices;
        for (int p = 0; p < count; p++) {
            int t = Arrays.binarySearch(cumulative, random.getAsFloat() * sum);
            // binarySearch returns -(insertion point) - 1 for a value it does not find, and this
            // line turns that back into the insertion point; the clamp covers a draw that reaches
            // the full sum. With areas 1 and 3 the cumulative sums are 1 and 4, and a draw of 2.5
            // picks triangle 1.
            t = Math.min(areas.length - 1, t < 0 ? -t - 1 : t);
            // Taking the square root keeps the points evenly spread over the area instead of
            // crowding at the first vertex.
            float r1 = (float) Math.sqrt(random.getAsFloat()), r2 = random.getAsFloat();
            float wa = 1 - r1, wb = r1 * (1 - r2), wc = r1 * r2;
            int a = 3 * idx[3 * t], b = 3 * idx[3 * t + 1], d = 3 * idx[3 * t + 2];
            points.add(new Vec3(wa * c[a] + wb * c[b] + wc * c[d], wa * c[a + 1] + wb * c[b + 1] + wc * c[d + 1],
                    wa * c[a + 2] + wb * c[b + 2] + wc * c[d + 2]));
        }
        return points;
    }
}
