/*
 * Keeps a box shield's corners and placement as private copies. The constructor packs the two
 * corners into one six-float array and copies the matrix. Both getters hand out fresh copies, so
 * no caller can change the stored shield.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import no.zenriro.hvrc.rad.calc.model.BoxShield;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3f;

public class ImmutableBoxShield extends ImmutableShield implements BoxShield {

    private final float[] minMax;
    private final Matrix4f localToWorld;

    public ImmutableBoxShield(String material, boolean useBuildup, Tuple3f lower, Tuple3f upper, Matrix4f localToWorld) {
        super(material, useBuildup);
        this.minMax = new float[] { lower.x, lower.y, lower.z, upper.x, upper.y, upper.z };
        this.localToWorld = new Matrix4f(localToWorld);
    }

    @Override
    public float[] getMinMax() {
        return minMax.clone();
    }

    @Override
    public Matrix4f getLocalToWorld() {
        return new Matrix4f(localToWorld);
    }
}
