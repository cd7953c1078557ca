package no.zenriro.hvrc.rad.vis.util;

import java.util.Arrays;

import org.jogamp.vecmath.Color4f;

/**
 * Growing store of coloured points, lines or triangles (1, 2 or 3 vertices per primitive) with
 * one RGBA colour per vertex, turned into Java3D geometry by ColoredGeometryJ3D.
 */
public class ColoredGeometry {
    public final int verticesPerPrimitive;
    public final boolean transparent;
    private float[] coords = new float[3 * 64];
    private float[] colors = new float[4 * 64];
    private int[] indices = new int[64];
    private int vertexCount = 0;
    private int indexCount = 0;

    public ColoredGeometry(int verticesPerPrimitive, boolean transparent) {
        this.verticesPerPrimitive = verticesPerPrimitive;
        this.transparent = transparent;
    }

    /**
     * Adds one vertex and returns its index.
     */
    private int addVertex(float x, float y, float z, Color4f color) {
        if (3 * vertexCount + 3 > coords.length) {
            coords = Arrays.copyOf(coords, coords.length * 2);
            colors = Arrays.copyOf(colors, colors.length * 2);
        }
        coords[3 * vertexCount] = x;
        coords[3 * vertexCount + 1] = y;
        coords[3 * vertexCount + 2] = z;
        colors[4 * vertexCount] = color.x;
        colors[4 * vertexCount + 1] = color.y;
        colors[4 * vertexCount + 2] = color.z;
        colors[4 * vertexCount + 3] = color.w;
        return vertexCount++;
    }

    private void addIndex(int index) {
        if (indexCount == indices.length) {
            indices = Arrays.copyOf(indices, indices.length * 2);
        }
        indices[indexCount++] = index;
    }

    /**
     * Adds an indexed mesh in one colour; indices refer to the given coords.
     */
    public synchronized void addIndexed(Color4f color, float[] meshCoords, int[] meshIndices) {
        int base = vertexCount;
        for (int i = 0; i + 2 < meshCoords.length; i += 3) {
            addVertex(meshCoords[i], meshCoords[i + 1], meshCoords[i + 2], color);
        }
        for (int index : meshIndices) {
            addIndex(base + index);
        }
    }

    /**
     * Adds one primitive of verticesPerPrimitive vertices given as consecutive xyz triples.
     */
    public synchronized void add(Color4f color, float... primitiveCoords) {
        for (int i = 0; i + 2 < primitiveCoords.length; i += 3) {
            addIndex(addVertex(primitiveCoords[i], primitiveCoords[i + 1], primitiveCoords[i + 2], color));
        }
    }

    public synchronized boolean isEmpty() {
        return indexCount == 0;
    }

    public synchronized float[] getCoords() {
        return Arrays.copyOf(coords, 3 * vertexCount);
    }

    public synchronized float[] getColors() {
        return Arrays.copyOf(colors, 4 * vertexCount);
    }

    public synchronized int[] getIndices() {
        return Arrays.copyOf(indices, indexCount);
    }
}
