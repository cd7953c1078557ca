package no.zenriro.hvrc.rad.calc.model;

import org.jogamp.vecmath.Matrix4f;

/**
 * A cylinder standing on the local origin along local y (from y = 0 to y = height) with a
 * cylindrical cavity of innerRadius and innerHeight on the same axis, centred at half the height.
 */
public interface HollowCylinderShield extends Shield {

    float getRadius();

    float getHeight();

    float getInnerRadius();

    float getInnerHeight();

    Matrix4f getLocalToWorld();
}
