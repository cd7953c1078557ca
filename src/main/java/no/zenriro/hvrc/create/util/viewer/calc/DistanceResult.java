/*
 * Holds two closest points and their squared distance. Float.MAX_VALUE marks that nothing has been
 * found yet; found checks for it, and it lets any first candidate win.
 */
package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class DistanceResult {
	private float squaredDistance = Float.MAX_VALUE;
	private Vec3 p1 = new Vec3();
	private Vec3 p2 = new Vec3();

	public DistanceResult() { }//default empty value
	public DistanceResult(Vec3 min1, Vec3 min2) {
		p1.set(min1); p2.set(min2);
		squaredDistance = min1.distanceSquared(min2);
	}

	/**
	 * dist is stored as given, so it must already be squared.
	 */
	public void set(Vec3 min1, Vec3 min2, float dist) {
		p1.set(min1); p2.set(min2);
		squaredDistance = dist;
	}

	public void set(Vec3 min1, Vec3 min2) {
		p1.set(min1); p2.set(min2);
		squaredDistance = min1.distanceSquared(min2);
	}

	public float getSquaredDistance() {
		return squaredDistance;
	}
	public float getDistance() {
		return (float) Math.sqrt(squaredDistance);
	}

	/**
	 * Copies are returned, so callers cannot change the stored points.
	 */
	public Vec3 getP1() {
		return new Vec3(p1);
	}

	public Vec3 getP2() {
		return new Vec3(p2);
	}

	public boolean found() {
		return (squaredDistance != Float.MAX_VALUE);
	}

	@Override
	public String toString() {
		return getDistance() + " " + p1 + " " + p2;
	}
}
