/*
 * Grows a caller's bounding box by a shield's axis-aligned bounds.
 */
package no.zenriro.hvrc.rad.dosim.utils;

import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.rad.dosim.scene.WrappedShields;
import no.zenriro.hvrc.utils.j3d.BBox;

/**
 * Bounds of scene parts.
 */
public class SceneBBoxCalculator {

    /**
     * Grows bbox to hold the shield.
     */
    public static BBox combine(BBox bbox, Shield shield) {
        // The box is changed in place and also returned, so calls can be chained.
        bbox.combine(WrappedShields.toIntersectable(ToImmutable.toImmutableShield(shield), 0).getAABB());
        return bbox;
    }
}
