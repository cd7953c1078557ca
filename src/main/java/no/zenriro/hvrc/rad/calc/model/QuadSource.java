package no.zenriro.hvrc.rad.calc.model;

import org.jogamp.vecmath.Matrix4f;

/**
 * A source spread evenly over a width x height rectangle centred on the local origin in the local
 * x-y plane.
 */
public interface QuadSource extends Source {

    float getWidth();

    float getHeight();

    Matrix4f getLocal2world();
}
