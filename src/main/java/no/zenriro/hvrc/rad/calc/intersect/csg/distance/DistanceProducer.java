package no.zenriro.hvrc.rad.calc.intersect.csg.distance;

import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Signed distance to the surface of a solid: negative inside, positive outside. The value never
 * exceeds the true distance, so stepping by it never crosses the surface.
 */
public interface DistanceProducer {
    float getDistance(Vec3 position);
}
