/*
 * Supplies packed x,y,z coordinates plus triangle index triples referring to them.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

public interface IndexedTriangles {
    float[] createCoordinates();
    int[] createIndices();
}
