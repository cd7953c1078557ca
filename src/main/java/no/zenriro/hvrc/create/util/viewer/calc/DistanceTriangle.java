/*
 * Holds a triangle's three corners and its normal, and tests points against the triangle and its
 * plane. One set overload derives a unit normal from the corners, and the other takes the normal
 * as given. The contains method uses only the signs of the normal, while distanceToPlane and
 * project need it to be unit length. The scratch vectors vec1 and vec2 are shared by set and
 * distanceToPlane.
 */
package no.zenriro.hvrc.create.util.viewer.calc;

import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Tuple3f;

/**
 * Class to store and calculate with triangles.
 */
public class DistanceTriangle
{

	public DistanceTriangle()
	{
	}

	// A normal vector on the plane.
	// We assume that this is correctly normalized.
	public Vec3 normal = new Vec3();

	public Vec3 p1 = new Vec3();
	public Vec3 p2 = new Vec3();
	public Vec3 p3 = new Vec3();

	// An axis aligned bounding box for detailed searching
	public DistanceAABB aabb = new DistanceAABB();
	
	// temporary storage
	private Vec3 vec1 = new Vec3();
	private Vec3 vec2 = new Vec3();

	public void set(float x1, float y1, float z1,
					float x2, float y2, float z2,
					float x3, float y3, float z3)
	{
		p1.set(x1, y1, z1);
		p2.set(x2, y2, z2);
		p3.set(x3, y3, z3);

		vec1.sub(p3, p1);
		vec2.sub(p2, p1);

		// Normal is (p3-p1)x(p2-p1). For example, p1=(0,0,0), p2=(1,0,0), p3=(0,1,0) gives
		// (0,0,-1).
		normal.cross(vec1, vec2);
		normal.normalize();
	}

	public void set(float x1, float y1, float z1,
					float x2, float y2, float z2,
					float x3, float y3, float z3,
					float nx, float ny, float nz)
	{
		p1.set(x1, y1, z1);
		p2.set(x2, y2, z2);
		p3.set(x3, y3, z3);

		// The given normal is stored without normalizing.
		normal.set(nx, ny, nz);
	}

	/**
	 * Does this triangle contain this point ?
	 */
	public boolean contains(Tuple3f point)
	{
		final Tuple3f n = this.normal;

		final float xa = Math.abs(n.x);
		final float ya = Math.abs(n.y);
		// Drops the axis where the normal is largest and tests in the other two, so the projected
		// triangle keeps the most area. Each edge test dots point-minus-vertex with the edge
		// turned 90 degrees, scaled by that normal component to fix the winding sign. A negative
		// value means the point is outside; a point on an edge gives zero and counts as inside.
		if (xa > ya && xa > Math.abs(n.z))
		{
			// use_y = 1
			if (dot2f(point.z-p1.z, point.y-p1.y,
						-(p2.y-p1.y), p2.z-p1.z)*n.x < 0) return false;
			if (dot2f(point.z-p2.z, point.y-p2.y,
						-(p3.y-p2.y), p3.z-p2.z)*n.x < 0) return false;
			if (dot2f(point.z-p3.z, point.y-p3.y,
						-(p1.y-p3.y), p1.z-p3.z)*n.x < 0) return false;
		}
		else if (ya > Math.abs(n.z))
		{
			// use_x = 1
			if (dot2f(point.x-p1.x, point.z-p1.z,
						-(p2.z-p1.z), p2.x-p1.x)*n.y < 0) return false;
			if (dot2f(point.x-p2.x, point.z-p2.z,
						-(p3.z-p2.z), p3.x-p2.x)*n.y < 0) return false;
			if (dot2f(point.x-p3.x, point.z-p3.z,
						-(p1.z-p3.z), p1.x-p3.x)*n.y < 0) return false;
		}
		else
		{
			// use_z = 1
			if (dot2f(point.y-p1.y, point.x-p1.x,
						-(p2.x-p1.x), p2.y-p1.y)*n.z < 0) return false;
			if (dot2f(point.y-p2.y, point.x-p2.x,
						-(p3.x-p2.x), p3.y-p2.y)*n.z < 0) return false;
			if (dot2f(point.y-p3.y,point.x-p3.x,
						-(p1.x-p3.x), p1.y-p3.y)*n.z < 0) return false;
		}
		return true;
	}

	/**
	 * Signed distance, positive on the side the normal points to.
	 */
	public float distanceToPlane(Tuple3f pos)
	{
		vec1.set_(pos);
		vec1.sub_(p1);
		return vec1.dot(normal);
	}

	public void project(Tuple3f pos, Tuple3f proj)
	{
		// proj = pos - distance * normal, the foot of the perpendicular on the plane.
		proj.scaleAdd(-distanceToPlane(pos), normal, pos);
	}

	public static final float dot2f(float a1, float a2, float b1, float b2)
	{
		return a1*b1 + a2*b2;
	}

	public String toString()
	{
		return "p1=" + p1 + " p2=" + p2 + " p3=" + p3 + " n=" + normal;
	}
}
