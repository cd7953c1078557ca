/*
 * Accumulates triangles into growable coordinate and index arrays. Vertices are looked up by their
 * exact float bits, so corners shared between marching cubes become one vertex. createShape
 * snapshots the arrays, adds area-weighted normals and builds an IndexedTriangleArray, and
 * updateBranchGroup swaps that shape into the fixed branch group. Adding, clearing and
 * snapshotting synchronize on the sink, so several threads may add to one sink.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.visualisation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Shape3D;

/**
 * Collects triangles into one indexed mesh, joining vertices at equal positions, and shows the
 * mesh lit with smooth normals.
 */
public class IndexedTriangleSink implements CubeTriangleSink {
    private final Appearance appearance;
    private final BranchGroup bg = SGUtils.createBranchGroup();
    /**
     * This map is cleared together with the counts, so vertex indices restart at 0 after clear.
     */
    private final Map<Key, Integer> vertexIndex = new HashMap<>();
    /**
     * The arrays grow by doubling; only the first 3·vertexCount coordinates and indexCount indices
     * are in use.
     */
    private float[] coords = new float[3 * 64];
    private int[] indices = new int[64];
    private int vertexCount = 0;
    private int indexCount = 0;

    public IndexedTriangleSink(Appearance appearance) {
        this.appearance = appearance;
    }

    @Override
    public synchronized void addTriangle(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz) {
        int a = vertex(ax, ay, az), b = vertex(bx, by, bz), c = vertex(cx, cy, cz);
        // A triangle with a repeated vertex has no area and would add nothing to the normals, so
        // it is skipped. Its vertices stay in coords.
        if (a == b || b == c || a == c) {
            return;
        }
        // Example: 21 triangles fill 63 of 64 slots, so the 22nd doubles the array to 128.
        if (indexCount + 3 > indices.length) {
            indices = Arrays.copyOf(indices, indices.length * 2);
        }
        indices[indexCount++] = a;
        indices[indexCount++] = b;
        indices[indexCount++] = c;
    }

    private int vertex(float x, float y, float z) {
        // Adding 0f turns -0.0 into 0.0, so both signed zeros share one key.
        Key key = new Key(Float.floatToIntBits(x + 0f), Float.floatToIntBits(y + 0f), Float.floatToIntBits(z + 0f));
        Integer index = vertexIndex.get(key);
        if (index == null) {
            if (3 * vertexCount + 3 > coords.length) {
                coords = Arrays.copyOf(coords, coords.length * 2);
            }
            coords[3 * vertexCount] = x;
            coords[3 * vertexCount + 1] = y;
            coords[3 * vertexCount + 2] = z;
            index = vertexCount++;
            vertexIndex.put(key, index);
        }
        return index;
    }

    /**
     * These snapshots are trimmed to the used length, so callers never see spare capacity.
     */
    public synchronized float[] getCoords() {
        return Arrays.copyOf(coords, 3 * vertexCount);
    }

    public synchronized int[] getIndices() {
        return Arrays.copyOf(indices, indexCount);
    }

    /**
     * Per vertex normals: the area weighted mean of the normals of the triangles around it.
     */
    public static float[] computeNormals(float[] coords, int[] indices) {
        float[] n = new float[coords.length];
        // The i+2 bound ignores a trailing incomplete triple.
        for (int i = 0; i + 2 < indices.length; i += 3) {
            int a = 3 * indices[i], b = 3 * indices[i + 1], c = 3 * indices[i + 2];
            float ux = coords[b] - coords[a], uy = coords[b + 1] - coords[a + 1], uz = coords[b + 2] - coords[a + 2];
            float vx = coords[c] - coords[a], vy = coords[c + 1] - coords[a + 1], vz = coords[c + 2] - coords[a + 2];
            // The cross product (b−a)×(c−a) has twice the triangle's area as its length, so
            // summing these vectors unnormalised weights each triangle by area. Its direction
            // follows the winding a, b, c.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            for (int v : new int[] {a, b, c}) {
                n[v] += nx;
                n[v + 1] += ny;
                n[v + 2] += nz;
            }
        }
        // A vertex whose sum is zero keeps a zero normal instead of dividing by zero.
        for (int i = 0; i < n.length; i += 3) {
            float len = (float) Math.sqrt(n[i] * n[i] + n[i + 1] * n[i + 1] + n[i + 2] * n[i + 2]);
            if (len > 0) {
                n[i] /= len;
                n[i + 1] /= len;
                n[i + 2] /= len;
            }
        }
        return n;
    }

    @Override
    public BranchGroup getBG() {
        return bg;
    }

    @Override
    public synchronized void clear() {
        vertexIndex.clear();
        vertexCount = 0;
        indexCount = 0;
    }

    /**
     * A new shape for the current mesh, or null when it has no triangles.
     */
    public synchronized Shape3D createShape() {
        if (indexCount == 0) {
            return null;
        }
        float[] c = getCoords();
        int[] idx = getIndices();
        // USE_COORD_INDEX_ONLY makes the normals use the coordinate indices, so normal i belongs
        // to vertex i.
        IndexedTriangleArray geometry = new IndexedTriangleArray(vertexCount,
                GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.USE_COORD_INDEX_ONLY, indexCount);
        geometry.setCoordinates(0, c);
        geometry.setNormals(0, computeNormals(c, idx));
        geometry.setCoordinateIndices(0, idx);
        return new Shape3D(geometry, appearance);
    }

    @Override
    public void updateBranchGroup() {
        // The shape is built before the old children are removed, so the group is empty only
        // briefly. Java 3D lets only BranchGroup nodes be added to a live group, and the shape
        // goes in through SGUtils.wrapInBrancGroup.
        Shape3D shape = createShape();
        bg.removeAllChildren();
        if (shape != null) {
            bg.addChild(SGUtils.wrapInBrancGroup(shape));
        }
    }

    /**
     * The key holds the raw bits of the three coordinates; the record supplies equals and hashCode
     * over them.
     */
    private record Key(int x, int y, int z) {
    }
}
