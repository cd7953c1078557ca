/*
 * A sphere shield of one material, given by centre and radius. The centre is copied into a private
 * Vec3 on the way in and again by getPosition, while the radius is stored as passed.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.SphereShield;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3f;

public class ImmutableSphereShield extends ImmutableShield implements SphereShield {

    private final Vec3 position;
    private final float radius;

    public ImmutableSphereShield(String material, boolean useBuildup, Tuple3f position, float radius) {
        super(material, useBuildup);
        this.position = new Vec3(position);
        this.radius = radius;
    }

    @Override
    public Vec3 getPosition() {
        return new Vec3(position);
    }

    @Override
    public float getRadius() {
        return radius;
    }
}
