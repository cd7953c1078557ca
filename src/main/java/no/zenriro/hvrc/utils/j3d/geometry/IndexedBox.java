/*
 * Describes an axis-aligned box centred on the origin as eight packed vertices and twelve
 * triangles for the IndexedTriangles interface. w, h and d are half extents, so the box spans 2w
 * by 2h by 2d.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.collection.FloatList;
import no.zenriro.hvrc.utils.collection.IntList;

public class IndexedBox implements IndexedTriangles {
    private final float w;
    private final float h;
    private final float d;

    public IndexedBox(float w, float h, float d) {
        this.w = w;
        this.h = h;
        this.d = d;
    }

    public int[] createIndices() {
        IntList indices = new IntList(36);
        appendTopIndices(indices);
        appendBottomIndices(indices);
        appendSideIndices(indices);
        return indices.toArray();
    }

    /**
     * Vertices 4 to 7 form the y = -h face, and vertices 0 to 3 the y = +h face.
     */
    private void appendTopIndices(IntList list) {
        list.append(4, 7, 6);
        list.append(6, 5, 4);
    }

    private void appendBottomIndices(IntList list) {
        list.append(0, 1, 2);
        list.append(2, 3, 0);
    }

    private void appendSideIndices(IntList list) {
        // Each side i is a quad between vertex i, the vertex below it and the next pair; %4 wraps
        // side 3 back to vertex 0.
        for(int i = 0; i < 4; i++) {
            list.append(i, i+4, (i+1)%4+4);
            list.append((i+1)%4+4, (i+1)%4, i);
        }
    }

    public float[] createCoordinates() {
        FloatList coords = new FloatList(24);
        coords.append(-w, h, -d);
        coords.append(-w, h, d);
        coords.append(w, h, d);
        coords.append(w, h, -d);
        coords.append(-w, -h, -d);
        coords.append(-w, -h, d);
        coords.append(w, -h, d);
        coords.append(w, -h, -d);
        return coords.toArray();
    }
}
