/*
 * Stores a triangle as three vertex indices into a Mesh, with a face normal and plane offset d
 * such that normal·p + d = 0 for points on its plane. The normal is computed only when a mesh is
 * supplied.
 */
package no.zenriro.hvrc.utils.j3d.optimise;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class Triangle
{
	int vert1 = -1;
	int vert2 = -1;
	int vert3 = -1;
	Vec3 normal = new Vec3();
	float normArray[] = new float[3];
	float d;
	boolean active = false;
	Mesh mesh = null;
	int index = -1;

	public Triangle(int vi0, int vi1, int vi2)
	{
		this(null, vi0, vi1, vi2);
	}
	
	public Triangle(Mesh m, int vert1_, int vert2_, int vert3_)
	{
		mesh = m;
		vert1 = vert1_;
		vert2 = vert2_;
		vert3 = vert3_;
		active = true;
		if (mesh != null)
			calcNormal();
	}
	
	boolean hasVertex(int i) 
	{ 
		return i == vert1 || i == vert2 || i == vert3; 
	}
	
	/**
	 * Replaces the first slot that matches oldVi; if none matches, prints a stack trace and
	 * changes nothing.
	 */
	void changeVertex(int oldVi, int newVi)
	{ 
		if (oldVi == vert1)
			vert1 = newVi;
		else if (oldVi == vert2)
			vert2 = newVi;
		else if (oldVi == vert3)
			vert3 = newVi;
		else
			Thread.dumpStack();
	}
	
	void calcNormal()
	{
		Vec3 v0 = mesh.getVertex(vert1).getXYZ();
		Vec3 v1 = mesh.getVertex(vert2).getXYZ();
		Vec3 v2 = mesh.getVertex(vert3).getXYZ();

		// The edges follow the winding vert1→vert2→vert3, so their cross product points to the
		// side from which that order is counter-clockwise.
		Vec3 e1 = (new Vec3()).sub_(v1, v0);
		Vec3 e2 = (new Vec3()).sub_(v2, v1);
		normal.cross_(e1, e2);
		
		// A degenerate triangle keeps its zero normal instead of being divided by zero length.
		if (normal.lengthSquared() > 0.f)
		{
			normal.normalize_();
		}

		// Makes the plane pass through v0; e.g. normal (0,0,1) and v0.z = 2 give d = -2.
		d = -normal.dot(v0);
	}
	
	
	/**
	 * Half the length of the cross product of two edges meeting at vert2; for legs of length 1 and
	 * 1 this gives 0.5.
	 */
	float calcArea()
	{
		Vec3 v0 = mesh.getVertex(vert1).getXYZ();
		Vec3 v1 = mesh.getVertex(vert2).getXYZ();
		Vec3 v2 = mesh.getVertex(vert3).getXYZ();

		Vec3 e1 = ((new Vec3()).sub_(v0, v1));
		Vec3 e2 = ((new Vec3()).sub_(v2, v1));
        float area =  0.5f*(((new Vec3()).cross_(e1, e2)).length());
		return area;
	}

}
