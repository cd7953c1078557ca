/*
 * Callback that receives the positioner and the translation it asks to apply to the picked group.
 */
package no.zenriro.hvrc.create.util.parametric.tools;

import no.zenriro.hvrc.utils.j3d.Vec3;

public interface PerpendicularPositionerListener {
	void update(PerpendicularPositioner perpendicularPositioner, Vec3 vec);
}
