/*
 * Holds a cone shield's radius, height and placement. The matrix is copied when stored and again
 * on each getLocalToWorld call, so later changes to the caller's matrix or to a returned one leave
 * the shield as built.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.ConeShield;

import org.jogamp.vecmath.Matrix4f;

public class ImmutableConeShield extends ImmutableShield implements ConeShield {

    private final float radius;
    private final float height;
    private final Matrix4f localToWorld;

    public ImmutableConeShield(String material, boolean useBuildup, float radius, float height, Matrix4f localToWorld) {
        super(material, useBuildup);
        this.radius = radius;
        this.height = height;
        this.localToWorld = new Matrix4f(localToWorld);
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public Matrix4f getLocalToWorld() {
        return new Matrix4f(localToWorld);
    }
}
