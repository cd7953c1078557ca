package no.zenriro.hvrc.rad.calc.model;

import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * A solid sphere in world coordinates.
 */
public interface SphereShield extends Shield {

    Vec3 getPosition();

    float getRadius();
}
