/*
 * Describes a closed cylinder as two rings of xdivisions vertices each, bottom ring first, indexed
 * as side quads plus fan-triangulated caps. The index count is 12 * (xdivisions - 1): 6 per side
 * quad and 3 * (xdivisions - 2) per cap. For example, xdivisions = 8 gives 48 + 18 + 18 = 84.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import no.zenriro.hvrc.utils.collection.FloatList;
import no.zenriro.hvrc.utils.collection.IntList;

public final class IndexedCylinder implements IndexedTriangles {
    private final float radius;
    private final float height;
    private final int xdivisions;

    public IndexedCylinder(float radius, float height, int xdivisions) {
        this.radius = radius;
        this.height = height;
        this.xdivisions = xdivisions;
    }

    public int[] createIndices() {
        IntList indices = new IntList((xdivisions-1)*12);
        appendSideIndices(indices);
        appendTopIndices(indices);
        appendBottomIndices(indices);
        return indices.toArray();
    }

    private void appendTopIndices(IntList list) {
        // Fans out from the ring's first vertex and lists vertices in the reverse order to the
        // bottom cap, so the two caps face opposite ways. Fewer than three divisions give no cap
        // triangles.
        for (int x = 1; x < xdivisions - 1; x++) {
            list.append(xdivisions+0, xdivisions+(x+1), xdivisions+x);
        }
    }

    private void appendBottomIndices(IntList list) {
        for (int x = 1; x < xdivisions - 1; x++) {
            list.append(0, (x), (x+1));
        }
    }

    private void appendSideIndices(IntList list) {
        for(int i = 0; i < xdivisions; i++) {
            list.append(i, i+xdivisions, xmod(i+1)+xdivisions);
            list.append(xmod(i+1)+xdivisions, xmod(i+1), i);
        }
    }

    private int xmod(int x) { // array index modulus xdivisions
        return x % xdivisions;
    }

    // bottom ring followed by top ring
    public float[] createCoordinates() {
        FloatList coords = new FloatList(2*xdivisions*3);
        for (int i = 0; i < xdivisions; i++) {
            double a = Math.PI * 2 * (double) i / (double) xdivisions;
            float x = (float) Math.cos(a) * radius;
            float z = (float) Math.sin(a) * radius;
            coords.set(i*3, x, -height / 2, z);
            coords.set((i+xdivisions)*3, x, height / 2, z);
        }
        return coords.toArray();
    }
}
