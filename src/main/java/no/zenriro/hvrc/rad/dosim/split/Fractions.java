/*
 * Growable parallel storage of points and weights that the splitters fill for one detector
 * position and the scene calculator reads by index. clear only resets the count, so the arrays
 * keep their size between uses.
 */
package no.zenriro.hvrc.rad.dosim.split;

import java.util.Arrays;

import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * The points a source is split into for one detector position, each with the share of the
 * source's activity it carries.
 */
public class Fractions {
    /**
     * Room for 16 points to start; positions is always three times the length of weights.
     */
    private float[] positions = new float[3 * 16];
    private float[] weights = new float[16];
    private int size = 0;

    public void clear() {
        size = 0;
    }

    public int size() {
        return size;
    }

    public void add(float x, float y, float z, float weight) {
        // Both arrays double together, keeping the ratio of three coordinates per weight.
        if (size == weights.length) {
            positions = Arrays.copyOf(positions, positions.length * 2);
            weights = Arrays.copyOf(weights, weights.length * 2);
        }
        positions[3 * size] = x;
        positions[3 * size + 1] = y;
        positions[3 * size + 2] = z;
        weights[size++] = weight;
    }

    /**
     * Fills and returns the vector passed in, so a caller can reuse one vector for every point.
     */
    public Vec3 getPosition(int i, Vec3 result) {
        result.set(positions[3 * i], positions[3 * i + 1], positions[3 * i + 2]);
        return result;
    }

    public float getX(int i) {
        return positions[3 * i];
    }

    public float getY(int i) {
        return positions[3 * i + 1];
    }

    public float getZ(int i) {
        return positions[3 * i + 2];
    }

    public float getWeight(int i) {
        return weights[i];
    }
}
