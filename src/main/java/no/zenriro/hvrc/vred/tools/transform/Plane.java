package no.zenriro.hvrc.vred.tools.transform;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

/**
 * A plane defined by a point and a normal.
 * The normal is always normalised.
 */
public class Plane 
{
	/**
	 * A point on the plane.
	 */
	public Vec3 p = new Vec3();
	
	/**
	 * The normal vector of the plane. The length of this must be 1.
	 */
	public Vec3 n = new Vec3(0, 1, 0);
	
	/**
	 * A plane through the origin with normal +Y.
	 */
	public Plane()
	{
	}

	public Plane(Tuple3d p, Tuple3d n)
	{
		this.p.set(p);
		this.n.set(n);
		this.n.normalize();
	}

	
	/**
	 * Orthogonal project a point onto this plane.
	 * 
	 * @param v The point to project.
	 * @return The projection of v onto the plane.
	 */
	public Vec3 project(Tuple3f v) 
	{
		// For p at the origin, n=(0,1,0) and v=(1,3,2), the distance is 3, giving (1,0,2).
		float dist = (float)-distance(v);  
		Vec3 proj = new Vec3();
		proj.scaleAdd(dist, n, v);
		return proj;
	}
	
	/**
	 * Signed: positive on the side n points to. It is a true length only because n is unit.
	 */
	public double distance(Tuple3f v) 
	{
		Vec3 v_p0 = new Vec3();
		v_p0.sub(v, p);
		return n.dot(v_p0);
	}
	
	@Override
	public String toString() 
	{
		return this.getClass().getSimpleName()
				+ " P(" + p + ") N(" + n + ")";
	}

}
