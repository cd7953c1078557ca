package no.zenriro.hvrc.rad.calc.dosemap;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3f;

/**
 * The box a dose map spans, between the first and the last grid node.
 */
public class DosemapBBox {

    private final Vec3 lower;
    private final Vec3 upper;

    public DosemapBBox(Tuple3f lower, Tuple3f upper) {
        this.lower = new Vec3(lower);
        this.upper = new Vec3(upper);
    }

    public Vec3 getLower() {
        return new Vec3(lower);
    }

    public Vec3 getUpper() {
        return new Vec3(upper);
    }
}
