package no.zenriro.hvrc.rad.calc.model;

import org.jogamp.vecmath.Matrix4f;

/**
 * A box given by its local lower and upper corners, placed by a local-to-world matrix.
 */
public interface BoxShield extends Shield {

    /**
     * The local corners as { lower x, y, z, upper x, y, z }.
     */
    float[] getMinMax();

    Matrix4f getLocalToWorld();
}
