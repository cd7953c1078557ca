/*
 * Holds one mesh vertex for simplification: its position and normal, the indices of its
 * neighbouring vertices and triangles in the owning Mesh, and a 4x4 quadric built from the planes
 * of its adjacent active triangles. Methods that need other vertices or triangles take the Mesh as
 * a parameter, because only indices are stored here. Border detection checks each neighbouring
 * edge and counts the triangles that contain both of its endpoints. Border records such edges,
 * with smaller-index-first ordering so they can be deduplicated.
 */
package no.zenriro.hvrc.utils.j3d.optimise;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class Vertex
{

	Vec3 myVertex = new Vec3();
	Vec3 vertexNormal = new Vec3();
	SortedSet<Integer> vertNeighbors = new TreeSet<Integer>();
	SortedSet<Integer> triNeighbors = new TreeSet<Integer>();
	boolean bActive = false;
	double cost = 0.f;
	int minCostNeighbor = -1;
	int index = -1;

	float v[] = new float[3];
	float vn[] = new float[3];

	/**
	 * Every entry is -1 after construction, until calcQuadric or setQuadric overwrites it.
	 */
	double Q[][] = new double[4][4];
	/**
	 * Only area-weighted calcQuadric adds to this, and it is never reset there, so repeated calls
	 * keep accumulating.
	 */
	double QTriArea = 0.0;

	public Vertex()
	{
		initQuadric();
	}

	public Vertex(float x, float y, float z)
	{
		myVertex.set(x, y, z);
		initQuadric();
	}
	
	/**
	 * The sets are fresh copies, the arrays are cloned and the quadric is copied entry by entry,
	 * so later edits to v do not show in this copy.
	 */
	public Vertex(Vertex v)
	{
		myVertex.set(v.myVertex);
		vertexNormal.set(v.vertexNormal);
		vertNeighbors.addAll(v.vertNeighbors);
		triNeighbors.addAll(v.triNeighbors);
		bActive = v.bActive;
		cost = v.cost;
		minCostNeighbor = v.minCostNeighbor;
		index = v.index;
		this.v = v.v.clone();
		this.vn = v.vn.clone();
		QTriArea = v.QTriArea;
		v.getQuadric(Q);
	}

	boolean hasVertNeighbor(int i)
	{
		return vertNeighbors.contains(i);
	}

	boolean hasTriNeighbor(int i)
	{
		return triNeighbors.contains(i);
	}

	boolean removeVertNeighbor(int i)
	{
		return vertNeighbors.remove(i);
	}

	void addTriNeighbor(int i)
	{
		triNeighbors.add(i);
	}

	boolean removeTriNeighbor(int i)
	{
		return triNeighbors.remove(i);
	}

	void initQuadric()
	{
		for (int j = 0; j < 4; j++)
			for (int k = 0; k < 4; k++)
				Q[j][k] = -1.f;
	}

	void getQuadric(double[][] q)
	{
		for (int j = 0; j < 4; j++)
			for (int k = 0; k < 4; k++)
				q[j][k] = Q[j][k];
	}

	void setQuadric(double[][] Q_)
	{
		for (int j = 0; j < 4; j++)
			for (int k = 0; k < 4; k++)
				Q[j][k] = Q_[j][k];
	}
	
	/**
	 * Clears Q, then adds w·ppᵀ for each active adjacent triangle, where p = (nx, ny, nz, d). With
	 * unit normals, (x,y,z,1)·Q·(x,y,z,1)ᵀ is the weighted sum of squared distances to those
	 * planes. w is the triangle's area when bAreaWeighted is set, and 1 otherwise.
	 */
	void calcQuadric(Mesh mesh, boolean bAreaWeighted)
	{
		for (int i = 0; i < Q.length; i++)
			Arrays.fill(Q[i], 0.0);

		for (Iterator<Integer> it = triNeighbors.iterator(); it.hasNext();)
		{
			int tri = it.next();
			Triangle t = mesh.getTri(tri);
			if (t.active)
			{
				float w = 1.f;
				if (bAreaWeighted)
				{
					w = t.calcArea();
					QTriArea += w;
				}
				Vec3 n = t.normal;
				float x = n.x;
				float y = n.y;
				float z = n.z;
				float d = t.d;
				Q[0][0] += w * x * x;
				Q[0][1] += w * x * y;
				Q[0][2] += w * x * z;
				Q[0][3] += w * x * d;
				Q[1][0] += w * y * x;
				Q[1][1] += w * y * y;
				Q[1][2] += w * y * z;
				Q[1][3] += w * y * d;
				Q[2][0] += w * z * x;
				Q[2][1] += w * z * y;
				Q[2][2] += w * z * z;
				Q[2][3] += w * z * d;
				Q[3][0] += w * d * x;
				Q[3][1] += w * d * y;
				Q[3][2] += w * d * z;
				Q[3][3] += w * d * d;
			}
		}
	}

	/**
	 * For each neighbour, counts the triangles that contain both it and this vertex; exactly one
	 * means the edge is open. It returns on the first such edge, and a vertex with no neighbours
	 * returns false.
	 */
	boolean isBorder(Mesh mesh)
	{
		for (int vi : vertNeighbors)
		{
			// See if only one triangle has an edge with this vertex.
			int nTrianglesWithEdge = 0;

			for (int ti : mesh.getVertex(vi).triNeighbors)
			{
				if (mesh.getTri(ti).hasVertex(index))
				{
					++nTrianglesWithEdge;
				}
			}

			if (1 == nTrianglesWithEdge)
			{
				return true;
			}
		}
		return false;
	}

	static class Border {
		int vert1, vert2;
		int triIndex;
		
		/**
		 * Orders edges by their sorted endpoints, ignoring triIndex; (5,2) against (3,2) compares
		 * (2,5) with (2,3) and returns false.
		 */
		boolean lessThan(Border b)
		{
			int v1, v2, v3, v4;
			
			if (vert1 < vert2)
			{ v1 = vert1; v2 = vert2; }
			else
			{ v1 = vert2; v2 = vert1; }

			if (b.vert1 < b.vert2)
			{ v3 = b.vert1; v4 = b.vert2; }
			else
			{ v3 = b.vert2; v4 = b.vert1; }
			
			if (v1 < v3)
				return true;
			if (v1 > v3)
				return false;
			return v2 < v4;
		}

		/**
		 * Compares the endpoints in stored order, unlike lessThan; getAllBorderEdges always stores
		 * the smaller index first, so this still matches.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			Border border = (Border) o;

			if (triIndex != border.triIndex)
				return false;
			if (vert1 != border.vert1)
				return false;
			if (vert2 != border.vert2)
				return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = vert1;
			result = 31 * result + vert2;
			result = 31 * result + triIndex;
			return result;
		}
	}

	/**
	 * Uses the same count as isBorder, but adds every open edge to borders, with the one triangle
	 * that holds it.
	 */
	void getAllBorderEdges(Set<Border> borders, Mesh mesh)
	{
		Border b;

		for (int vi : vertNeighbors)
		{
			// See if only one triangle has an edge with this vertex.
			int nTrianglesWithEdge = 0;
			int myTriangle = -1;

			Vertex neighbor = mesh.getVertex(vi);
			for (int ti : neighbor.triNeighbors)
			{
				if (mesh.getTri(ti).hasVertex(index))
				{
					++nTrianglesWithEdge;
					myTriangle = mesh.getTri(ti).index;
				}
			}

			if (1 == nTrianglesWithEdge)
			{
				b = new Border();
				b.triIndex = myTriangle;

				// Putting the smaller index first means the edge found from either endpoint gives
				// an equal Border, since both ends see the same single triangle, so the Set keeps
				// one copy.
				if (index < neighbor.index)
				{
					b.vert1 = index;
					b.vert2 = neighbor.index;
				}
				else
				{
					b.vert1 = neighbor.index;
					b.vert2 = index;
				}
				borders.add(b);
			}
		}
	}

	/**
	 * Returns the stored position itself, so changes made through the result move the vertex.
	 */
	public Vec3 getXYZ()
	{
		return myVertex;
	}
}
