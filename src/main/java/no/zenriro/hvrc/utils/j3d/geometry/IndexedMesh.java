/*
 * Holds ready-made packed coordinates, triangle indices and optional per-vertex texture
 * coordinates; the accessors return the stored arrays themselves, not copies. texCoords is null
 * when built with the two-argument constructor.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

public class IndexedMesh implements IndexedTriangles {
    public final float[] coords;
    public final float[] texCoords;
    public final int[] indices;

    public IndexedMesh(float[] coords, int[] indices) {
        this(coords, indices, null);
    }

    public IndexedMesh(float[] coords, int[] indices, float[] texCoords) {
        this.coords = coords;
        this.texCoords = texCoords;
        this.indices = indices;
    }

    @Override
    public float[] createCoordinates() {
        return coords;
    }

    @Override
    public int[] createIndices() {
        return indices;
    }
}
