package no.zenriro.hvrc.rad.calc.model;

import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * A source at one point, in world coordinates.
 */
public interface PointSource extends Source {

    Vec3 getPosition();
}
