/*
 * Exposes one mouse pick to the sensor wrappers: its screen position, the world-space pick ray,
 * and the hit point, normal and texture coordinate.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Vector2d;

public interface Pointer 
{
	public abstract int getX();
	
	
	public abstract int getY();
	
	
	public abstract Vec3 getOrigin();
	
	
	public abstract Vec3 getDirection();
	
	
	public abstract Vec3 getIntersectionWorld();	
	
	
	public abstract Vec3 getNormalWorld();
	
	
	public abstract Vector2d getTexCoord();
}
