package no.zenriro.hvrc.rad.calc.model;

/**
 * Triangles given as packed x, y, z coordinates and three vertex indices per triangle.
 */
public class Mesh {

    public final float[] coords;
    public final int[] indices;

    public Mesh(float[] coords, int[] indices) {
        this.coords = coords;
        this.indices = indices;
    }
}
