package no.zenriro.hvrc.rad.calc.model;

import org.jogamp.vecmath.Matrix4f;

/**
 * A solid cone with its base of the given radius on the local origin and its apex at y = height.
 */
public interface ConeShield extends Shield {

    float getRadius();

    float getHeight();

    Matrix4f getLocalToWorld();
}
