/*
 * Builds the adjacency structure used for mesh simplification from flat coordinates and 0-based
 * triangle indices. Every coordinate triple becomes a Vertex, and every index triple becomes a
 * Triangle that computes its face normal from vertices already in vlist. Each triangle's index is
 * recorded in its three vertices' triNeighbors, and its other two vertices in their vertNeighbors.
 * Finally each vertex normal is set from the normals of the triangles around it. Vertices and
 * triangles refer to each other only by their positions in vlist and plist.
 */
package no.zenriro.hvrc.utils.j3d.optimise;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class Mesh {

	List<Vertex> vlist = new ArrayList<Vertex>();
	List<Triangle> plist = new ArrayList<Triangle>();
	int numVerts = 0;
	int numTriangles = 0;
	
	/**
	 * Prints a small TreeSet to show that it iterates in ascending order; it does not touch any
	 * mesh.
	 */
	public static void main(String[] args) {
		TreeSet<Integer> s = new TreeSet<Integer>();
		s.add(1);
		s.add(20);
		s.add(5);
		s.add(100);
		s.add(10);
		System.out.println(s);
	}
	
	Mesh()
	{
	}
	
	/**
	 * The lists are new, but they hold the same Vertex and Triangle objects as m1, so changes to
	 * an element show in both meshes.
	 */
	Mesh(Mesh m1)
	{
		numVerts = m1.numVerts;
		numTriangles = m1.numTriangles;
		vlist.addAll(m1.vlist);
		plist.addAll(m1.plist);
	}
	
	// Note:  vert indexes are 0-based
	public Mesh(float[] coords, int[] indices)
	{ 
		numVerts = coords.length / 3;
		numTriangles = indices.length / 3;

		// Vertices must all exist before any Triangle is built, because the Triangle constructor
		// reads their positions.
		for (int i=0; i < coords.length/3; i++)
		{
			Vertex v = new Vertex(coords[i*3], coords[i*3+1], coords[i*3+2]);
			v.index = i;
			vlist.add(v);
		}

		// Add triangle to mesh's triangle list
		// Add triangle to triangle and vertex-adjacency lists
		for (int i=0; i < indices.length/3; i++)
		{
			int vi0 = indices[i*3+0];
			int vi1 = indices[i*3+1];
			int vi2 = indices[i*3+2];
			Triangle t = new Triangle(this, vi0, vi1, vi2);
			t.index = i;
			plist.add(t);
			
			// The neighbour sets are TreeSets, so a vertex shared by several triangles still
			// records each neighbour once.
			vlist.get(vi0).addTriNeighbor(i);
			vlist.get(vi0).vertNeighbors.add(vi1);
			vlist.get(vi0).vertNeighbors.add(vi2);

			vlist.get(vi1).addTriNeighbor(i);
			vlist.get(vi1).vertNeighbors.add(vi0);
			vlist.get(vi1).vertNeighbors.add(vi2);
			
			vlist.get(vi2).addTriNeighbor(i);
			vlist.get(vi2).vertNeighbors.add(vi0);
			vlist.get(vi2).vertNeighbors.add(vi1);
		}

		calcVertNormals();
	}

	private void calcVertNormals()
	{
		for (int i = 0; i < vlist.size(); i++)
		{
			calcOneVertNormal(i);
		}
	}

	void calcOneVertNormal(int vi)
	{
		// Sum the normals of the adjacent triangles
		Vertex v = getVertex(vi);
		// Adds up the unit normals of all adjacent triangles, then normalizes the sum to get an
		// averaged direction.
		Vec3 v1 = new Vec3(); // all zeros

		for (Iterator<Integer> it = v.triNeighbors.iterator(); it.hasNext();)
		{
			int i = it.next();
			Triangle t = getTri(i);
			v1.add_(t.normal);
		}
		v1.normalize();
		
		// Stash vertex normal in vertex
		v.vertexNormal.set(v1);
	}

	public Triangle getTri(Integer i)
	{
		return plist.get(i.intValue());
	}

	public Vertex getVertex(int i)
	{
		return vlist.get(i);
	}
	
	void dump()
	{
		System.out.println("*** Mesh Dump ***");
		System.out.println("# of vertices: " + numVerts);
		System.out.println("# of triangles: " + numTriangles);
		for (int i = 0; i < vlist.size(); i++)
			System.out.println("\tVertex " + i + ": " + vlist.get(i));
		System.out.println();
		for (int i = 0; i < plist.size(); i++)
			System.out.println("\tTriangle " + i + ": " + plist.get(i));
		System.out.println("*** End of Mesh Dump ***");
		System.out.println();

	}

}
