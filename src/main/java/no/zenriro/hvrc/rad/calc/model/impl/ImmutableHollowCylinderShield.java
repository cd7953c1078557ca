/*
 * Holds the outer and inner size of a hollow cylinder shield with its placement; SceneXmlInput and
 * SceneXmlOutput match this class directly rather than the interface.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.HollowCylinderShield;

import org.jogamp.vecmath.Matrix4f;

/**
 * A hollow cylinder; with a zero inner radius or height it is a solid one.
 */
public class ImmutableHollowCylinderShield extends ImmutableShield implements HollowCylinderShield {

    private final float radius;
    private final float height;
    private final float innerRadius;
    private final float innerHeight;
    private final Matrix4f localToWorld;

    public ImmutableHollowCylinderShield(String material, boolean useBuildup, float radius, float height, float innerRadius, float innerHeight, Matrix4f localToWorld) {
        super(material, useBuildup);
        this.radius = radius;
        this.height = height;
        this.innerRadius = innerRadius;
        // The inner sizes are stored as given, with no check against the outer ones.
        this.innerHeight = innerHeight;
        // The matrix is copied here and on each get, so the stored placement cannot be changed
        // from outside.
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
    public float getInnerRadius() {
        return innerRadius;
    }

    @Override
    public float getInnerHeight() {
        return innerHeight;
    }

    @Override
    public Matrix4f getLocalToWorld() {
        return new Matrix4f(localToWorld);
    }
}
