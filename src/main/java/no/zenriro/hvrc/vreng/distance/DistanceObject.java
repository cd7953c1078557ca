/*
 * Common base for shapes that take a colour and answer distance and closest-point queries for a
 * world position.
 */
package no.zenriro.hvrc.vreng.distance;

import java.awt.Color;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public abstract class DistanceObject extends SimulationComponent {

	public abstract void setColor(Color color);

	public abstract float getDistanceTo(Vec3 position);

	public abstract Vec3 getClosestPointTo(Vec3 position);
	
}
