package no.zenriro.hvrc.rad.calc.model;

import org.jogamp.vecmath.Matrix4f;

/**
 * A solid cylinder standing on the local origin along local y, from y = 0 to y = height.
 */
public interface CylinderShield extends Shield {

    float getRadius();

    float getHeight();

    Matrix4f getLocalToWorld();
}
