package no.zenriro.hvrc.utils.j3d.optimise;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class PMesh
{
	/**
	 * When true, the full mesh and queue are printed after every collapse.
	 */
	public final static boolean DEBUG=true;
	
    enum EdgeCost {
        SHORTEST,
        MELAX,
        QUADRIC,
        QUADRICTRI,
        MAX_EDGECOST,
    };

    /**
     * Scale of the border penalty added to the quadrics of border vertices.
     */
    private static final int BOUNDARY_WEIGHT = 1000;
    Mesh mesh;
    Mesh newmesh;;
    EdgeCost cost;
    /**
     * Record of one collapse of vfrom onto vto. trisRemoved lists the triangles deactivated by it,
     * and trisAffected lists the surviving triangles whose vertex was moved.
     */
    static class EdgeCollapse implements Comparable<EdgeCollapse>
    {
        int vfrom;
        int vto;
        /** Position of this record in the order the collapses were made. */
        int order;
        Set<Integer> trisRemoved = new HashSet<Integer>();
        Set<Integer> trisAffected = new HashSet<Integer>();
        
        EdgeCollapse()
        {
        	
        }
        
        /**
         * The sets are copied, so later changes to ref do not reach this record.
         */
        EdgeCollapse(EdgeCollapse ref)
        {
        	vfrom=ref.vfrom;
        	vto=ref.vto;
        	order=ref.order;
        	trisRemoved.addAll(ref.trisRemoved);;
        	trisAffected.addAll(ref.trisAffected);
        }
        
        /**
        * Dumps to stdout the contents of this edge collapse
        */
        void dumpEdgeCollapse()
        {
            System.out.println("**** Edge Collapse Dump ****");
            System.out.println("\tFrom Vert# " + vfrom
			    + " to Vert# " + vto);
            System.out.print("\tTris removed:");
            for (Integer tri : trisRemoved)
                System.out.print(" " + tri);
            System.out.print("\n\tTris affected:");
            for (Integer tri : trisAffected)
                System.out.print(" " + tri);
            System.out.println("\n**** End of Edge Collapse Dump ****");
        }

        /* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// equals and hashCode use the same four fields and stay consistent.
			if(this==obj)
				return true;
			else if(obj==null||getClass()!=obj.getClass()) return false;
			final EdgeCollapse other=(EdgeCollapse) obj;
			if(vfrom!=other.vfrom) return false;
			if(vto!=other.vto) return false;
			if(!trisAffected.equals(other.trisAffected)) return false;
			if(!trisRemoved.equals(other.trisRemoved)) return false;
			return true;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			int result=vfrom;
			result=31*result+vto;
			result=31*result+trisRemoved.hashCode();
			result=31*result+trisAffected.hashCode();
			return result;
		}

		@Override
		public int compareTo(EdgeCollapse o) {
			return Integer.compare(order, o.order);
		}
    }
    
    /**
     * Collapse records in the order of the set. splitVertex walks it backwards from
     * edgeCollapseIter.
     */
    TreeSet<EdgeCollapse> edgeCollList = new TreeSet<EdgeCollapse>();
    EdgeCollapse edgeCollapseIter;
    int nVisTriangles=0;
    
    int count=0;

    public static void main(String[] args)
    {
        float[] coord = { 0.0f, 0.0f , 0.0f,
                          0.0f, 10.0f, 0.0f,
                          -10.0f, -10.0f, 0.0f,
                          10.0f, -10.0f, 0.0f };
        
        int[] index = { 0, 1, 2 , // top tri
                        0, 2, 3 , // left front tri
                        0, 3, 1 }; // right front tri
        Mesh mesh  = new Mesh(coord, index);
        mesh.dump();

        // Four points and three triangles all sharing vertex 0.
        new PMesh(mesh, EdgeCost.MELAX);
    }

    /**
    * constructor.  creates edge collapse list (stack) for simplification
    * because the Mesh "mesh" is changed, must take a copy first
    * @param mesh a non-optimised mesh
    * @param cost the cost function to use
    */
    public PMesh(Mesh mesh, EdgeCost cost)
    {
        this.mesh = mesh;
        this.cost = cost;
        createEdgeCollapseList();
   }

    /**
    * method to create an the list of collapses for simplification
    * this is the meat and bones of the dept heirarchy generation
    */
    void createEdgeCollapseList()
    {
        newmesh = new Mesh( mesh );
        // should be empty
        edgeCollList.clear();

        int nVerts = newmesh.numVerts;
        final int nTris = newmesh.numTriangles;
        // Counts the triangles currently shown. splitVertex increases it as triangles are
        // restored.
        nVisTriangles = nTris;

        // These checks run only when Java assertions are enabled.
        assertEveryVertActive(nVerts, nTris, newmesh);
        calcQuadricMatrices(cost, newmesh);
        TreeSet<VertexPtr> vset = new TreeSet<VertexPtr>();
        List<Set<VertexPtr>> vsetiter = new ArrayList<Set<VertexPtr>>();

        calcEdgeCollapseCosts( vset, vsetiter, nVerts, newmesh, cost );
        buildEdgeCollapseList(newmesh, cost, edgeCollList, vset, vsetiter);

        // Building the list collapsed and changed newmesh, so it is rebuilt from the unchanged
        // mesh with every triangle active again. splitVertex then works on this fresh copy.
        newmesh = new Mesh(mesh);
        for (int i=0; i<nTris; i++)
            newmesh.getTri(i).active = true;

        // splitVertex returns false while this iterator is at first().
        edgeCollapseIter = edgeCollList.first();        
    }

    /**
    * asserts that every vertex and triangle in the passed mesh are "active"
    * @param nVerts the mesh's number of vertices
    * @param nTris the mesh's number of triangles
    * @param m the mesh to be tested
    */
    void assertEveryVertActive(int nVerts, final int nTris, Mesh m)
    {
        for (int i=0; i<nVerts; i++)
        {
            assert m.getVertex(i).bActive;
        }

        for (int i=0; i<nTris; i++)
        {
            assert m.getTri(i).active;
        }
    }

    /**
    * calculate and assign all quadric matrices to vertices
    * @param cost the cost function to use
    * @param m the mesh to work on 
    */
    void calcQuadricMatrices(EdgeCost cost, Mesh m)
    {
        /* calc quadric matrices for all vertices */
        if ( EdgeCost.QUADRICTRI==cost)
            calcAllQMatrices(m, true);
        else if ( EdgeCost.QUADRIC==cost)
            calcAllQMatrices(m, false);
    }

    /**
    * calculates and assigns all quadric matrices
    * @param m the mesh to operate on
    * @param bTriAreaWgt toggle for wgting by tri area (expensive)
    */
    void calcAllQMatrices(Mesh m, boolean bTriAreaWgt)
    {
        int nVerts = m.numVerts;
        Set<Vertex.Border> borderEdges = new HashSet<Vertex.Border>();

        for (int i=0; i<nVerts; i++)
        {
            Vertex v = m.getVertex(i);
            v.calcQuadric( m, bTriAreaWgt );
            double[][] q = new double[4][4];
            v.getQuadric(q);

            double areaErr = 0;
            // Only QUADRICTRI uses the area term here. The returned error is discarded.
            if ( EdgeCost.QUADRICTRI == cost )
                areaErr = v.QTriArea;

            // doesn't use returned cost
            calcQuadricError( q, v, areaErr );

            // Border edges from all vertices are gathered first and applied afterwards, so every
            // vertex's base quadric exists before a penalty is added to it.
            v.getAllBorderEdges( borderEdges, m );
        }

        if ( !borderEdges.isEmpty() )
            applyBorderPenalties( borderEdges, m );
    }

    /**
    * apply border penalties for border edges as defined in the passed set
    * @param borderEdges the edge data of all border edges
    * @param m the mesh to operate on
    */
    void applyBorderPenalties( Set<Vertex.Border> borderEdges, Mesh m )
    {
        Iterator<Vertex.Border> pos = borderEdges.iterator();
        Vertex.Border border;

        while ( pos.hasNext() )
        {
            border = pos.next();
        
            Vertex v1 = m.getVertex(border.vert1);
            Vertex v2 = m.getVertex(border.vert2);
            Vec3 e1 = v1.getXYZ();
            Vec3 e2 = v2.getXYZ();
            Vec3 edge = new Vec3().sub_(e1, e2);

            Vec3 tn = m.getTri(border.triIndex).normal;

            // plane through the edge, perpendicular to the triangle
            Vec3 p = new Vec3().cross_(edge, tn);
            p.normalize_();


            float a = p.x;
            float b = p.y;
            float c = p.z;
            // Plane through e1 with unit normal p, written as ax+by+cz+d=0, so d = -(p·e1). For
            // example, p=(1,0,0) and e1=(2,5,0) give d=-2, and every point with x=2 evaluates to
            // 0.
            float d = -p.dot( e1 );

            double[][] qf = new double[4][4];

            // qf is BOUNDARY_WEIGHT times p·pᵀ in homogeneous form, so moving a vertex a distance
            // t off this plane adds 1000·t² to its quadric error. This keeps border vertices from
            // sliding along the surface.
            qf[0][0] = BOUNDARY_WEIGHT*a*a;
            qf[0][1] = BOUNDARY_WEIGHT*a*b;
            qf[0][2] = BOUNDARY_WEIGHT*a*c;
            qf[0][3] = BOUNDARY_WEIGHT*a*d;

            qf[1][0] = BOUNDARY_WEIGHT*b*a;
            qf[1][1] = BOUNDARY_WEIGHT*b*b;
            qf[1][2] = BOUNDARY_WEIGHT*b*c;
            qf[1][3] = BOUNDARY_WEIGHT*b*d;

            qf[2][0] = BOUNDARY_WEIGHT*c*a;
            qf[2][1] = BOUNDARY_WEIGHT*c*b;
            qf[2][2] = BOUNDARY_WEIGHT*c*c;
            qf[2][3] = BOUNDARY_WEIGHT*c*d;

            qf[3][0] = BOUNDARY_WEIGHT*d*a;
            qf[3][1] = BOUNDARY_WEIGHT*d*b;
            qf[3][2] = BOUNDARY_WEIGHT*d*c;
            qf[3][3] = BOUNDARY_WEIGHT*d*d;

            double[][] betterq1 = new double[4][4];
            double[][] betterq2 = new double[4][4];
            v1.getQuadric(betterq1);
            v2.getQuadric(betterq2);

            for (int r=0; r<4; r++)
            {
                for (int col=0; col<4; col++)
                {
                    // The same penalty goes to both endpoints of the border edge, so a collapse
                    // that moves either end off the border plane is charged for it.
                    betterq1[r][col] += qf[r][col];
                    betterq2[r][col] += qf[r][col];
                }
            }

            v1.setQuadric(betterq1);
            v2.setQuadric(betterq2);
        }
    }

    /**
    * calculates the edge collapse costs
    * by calculating the minimum cost neighbor
    * and the edge cost and then inserting this
    * vertex away, and adding it into the Set
    * @param vset an empty SortedSet
    * @param vsetiter itterator set
    * @param nVerts number of vertices
    * @param m the mesh owning the vertices
    * @param cost the cost function to use
    */
    void calcEdgeCollapseCosts(Set<VertexPtr> vset,
			    List<Set<VertexPtr>> vsetiter,
			    int nVerts, Mesh m, EdgeCost cost )
    {
        for (int j=0; j<nVerts; j++)
        {
            Vertex v = m.getVertex( j );

            switch( cost )
            {
                case SHORTEST: shortEdgeCollapseCost( m, v );
                                break;
                case MELAX:    melaxCollapseCost( m, v );
                                break;
                case QUADRIC:  
                case QUADRICTRI: quadricCollapseCost( m, v );
                                break;
                default: break;
            }

            VertexPtr vptr = new VertexPtr();
            vptr.index = j;
            vptr.meshptr = m;
            vset.add( vptr );
            // Entry j holds a snapshot copy of vset taken right after vertex j was added.
            vsetiter.add( new HashSet<VertexPtr>(vset) );
        }

        if(DEBUG)
        {
        System.out.println("---- Initial State ----");
        m.dump();
        dumpset( vset );
        System.out.println("---- End Initial State ----");
        }
    }

    /**
    * Calculates the shortest edge costs for a Vertex
    * from an edge connecting vertex to its own shortest
    * neighbor
    * @param m mesh vertex is part of
    * @param v vertex whose cost should be calculated
    * @return returns the calculate cost
    */
    double shortEdgeCollapseCost(Mesh m, Vertex v)
    {
        // With no active neighbour other than v itself, Float.MAX_VALUE is returned and v.cost and
        // v.minCostNeighbor are left unchanged.
        float shortestLength = Float.MAX_VALUE;
        boolean shortestFound = false;

        Iterator<Integer> pos = v.vertNeighbors.iterator();
        while ( pos.hasNext() )
        {
            final int ii = pos.next().intValue();
            Vertex vi = m.getVertex( ii );

            if (!vi.bActive || vi == v)
                continue;

            Vec3 vDiff = new Vec3().sub_(v.myVertex, vi.myVertex );
            float length = vDiff.length();

            if ( length < shortestLength )
            {
                shortestFound = true;
                shortestLength = length;
                v.cost = length;
                v.minCostNeighbor = ii;
                assert v.minCostNeighbor >= 0 && v.minCostNeighbor < m.numVerts;
            }
        }

        if ( shortestFound )
            return shortestLength;
        else
            return Float.MAX_VALUE;
    }

    /**
    * shortest edge from vertex to every connected tri +
    * dot product of normal + tri
    * returns the melax collapse cost for v
    * @param m mesh
    * @param v vertex
    */
    double melaxCollapseCost(Mesh m, Vertex v)
    {
        /*
        melax style
        edge length = distance between two verts
        curvature cost = most negative dot product between v neighbor tris
        and other tris

        in projp, v ~ u

        for each tri connected to v:
            curveCost = 0

            for each tri connected to u:

                if u's tri is the same as v's tri - ignore

                dotp = dot product of tri normal

                calc amount tie bewteen *(0.5)

                if this is the smallest *curvecost* seen so far

                    pick cost as curve cost * edge length

        */

        Set<Integer> vvertNeighbors = v.vertNeighbors;
        Set<Integer> vtriNeighbors = v.triNeighbors;
        float[] maxValue = new float[1];
        // If no neighbour qualifies, 1e6 is returned and v.cost and v.minCostNeighbor keep their
        // earlier values.
        float minCost = 1e6f;

        Iterator<Integer> posInt = vvertNeighbors.iterator();
        // for each vertice u connected to v
        while ( posInt.hasNext() )
        {
            final int ii = posInt.next().intValue();

            if (v.index == ii)
                continue;

            Set<Integer> sharedTriNeighbors = new HashSet<Integer>();

			// These are v's active triangles that also contain u, that is, the triangles along
			// edge v–u.
			for(final int t : vtriNeighbors)
			{
				Triangle tri = m.getTri( t );
				if (tri.active)
				    if ( tri.hasVertex( new Integer(ii) ) )
					sharedTriNeighbors.add( t );
			}


            // Reset for each neighbour u, so every neighbour is evaluated on its own. The value -2
            // is below the [0,1] range of dp, so the first curvature found for u wins.
            maxValue[0] = -2.0f;
            if ( calcMelaxMaxValue( m, sharedTriNeighbors,
			    v, vtriNeighbors, maxValue ) )
            {
                float val = maxValue[0];
                Vec3 vxyz = v.getXYZ();
                Vertex u = m.getVertex( ii );
                float edgeLength = new Vec3().sub_(vxyz, u.myVertex).length();

                float collapseCost = val * edgeLength;

                if ( collapseCost < minCost )
                {
                    minCost = collapseCost;
                    v.cost = collapseCost;
                    v.minCostNeighbor = ii;
                }
            }
        }

        return minCost;
    }

    /**
    * returns true if it finds max curveCost
    * @param m last mesh
    * @param sharedTriNeighbors last share rTriNeighbor
    * @param v last vertex
    * @param vtriNeighbors last vTriNeighbor
    * @param out current max value in, returned max value out
    * @return returns true if found max curve cost
    */
    boolean calcMelaxMaxValue( Mesh m, Set<Integer> sharedTriNeighbors,
	    Vertex v, Set<Integer> vtriNeighbors, float[] out )
    {
        int index1 = 0, index2 = 0;
        float maxValue = out[0];
        float val = 0;
        boolean maxFound = false;


        // When v lies on the border and more than one triangle is shared with u, the curvature is
        // fixed at the maximum of 1. The per-triangle search is then skipped.
        if ( sharedTriNeighbors.size() > 1 && v.isBorder( m ) )
        {
            maxValue = 1.0f;
            maxFound = true;
        }
        else
        {
            Iterator<Integer> pos1 = vtriNeighbors.iterator();
            // for each of v's triangles
            while ( pos1.hasNext() )
            {
                boolean bFound = false;
                // val starts at 1, the largest possible dp, so bFound is set only by a pair whose
                // normals are not exactly opposite.
                val = 1.0f;
                index1 = pos1.next().intValue();

                Triangle tri1 = m.getTri(index1);
                if (!tri1.active) 
                    continue;

                Iterator<Integer> pos2 = sharedTriNeighbors.iterator();
                // for things connected to u
                while ( pos2.hasNext() )
                {
                    index2 = pos2.next().intValue();

                    Triangle tri2 = m.getTri(index2);
                    if (!tri2.active) continue;

                    // This maps n1·n2 in [-1,1] to [0,1] for unit normals. Parallel normals give
                    // 0, perpendicular ones 0.5 and opposite ones 1.
                    float dp = .5f*(1f - tri1.normal.dot( tri2.normal));

                    if ( dp < val )
                    {
                        val = dp;
                        bFound = true;
                    }
                }


                if ( bFound && val > maxValue )
                {
                    maxFound = true;
                    maxValue = val;
                }
            }
        }

        out[0] = maxValue;
        return maxFound;
    }


    /**
    * find the best cost for the collapse using a quadric matrix
    */
    double quadricCollapseCost(Mesh m,Vertex v)
    {
        /* compute cost for each edge
           grab neighbor with lowest edge collapse cost
           cost is sum of two quadrics / homogenized center point */

        double bestCost = Float.MAX_VALUE;
        boolean bestFound = false;

        // for all neighboring vertices

	
	double[][] q1=new double[4][4];
	v.getQuadric(q1);

        Iterator<Integer> pos = v.vertNeighbors.iterator();
        while ( pos.hasNext() )
        {
            final int ii = pos.next().intValue();
            Vertex vi = m.getVertex( ii );

            if (!vi.bActive || vi == v)
                continue;

            double[][] q2 = new double[4][4];
            double[][] sumq = new double[4][4];

            vi.getQuadric(q2);

            // add the quadrics
            for (int i=0; i<4; i++)
            {
                for (int j=0; j<4; j++)
                    sumq[i][j] = q1[i][j] + q2[i][j];
            }

            double areaErr = 0;
            if ( EdgeCost.QUADRICTRI == cost )
                areaErr = v.QTriArea + vi.QTriArea;

            // The summed quadric is evaluated at the neighbour's position, because a collapse
            // moves v onto vi.
            double cost = calcQuadricError( sumq, vi, areaErr );

            /* neighbor with small error becomes minneighbor */
            if ( cost < bestCost )
            {
                bestFound = true;
                bestCost = cost;
                v.cost = cost;
                v.minCostNeighbor = ii;
                assert v.minCostNeighbor >= 0 && v.minCostNeighbor < m.numVerts;
            }
        }


        if ( bestFound )
            return bestCost;
        else
            return Float.MAX_VALUE;
    }

    /**
    * returns the quadric error derived from matrix qf, 
    * vertice v
    */
    double calcQuadricError( double[][] qf, Vertex v, double areaErr )
    {
        double[] s = new double[4];
        Vec3 vxyz = v.myVertex;

        // s is the row vector vᵀ·Q with v=(x,y,z,1), and quad below is vᵀ·Q·v. For example, if Q
        // has only Q[0][0]=1, then x=3 gives 9, the squared distance to the plane x=0.
        s[0] = vxyz.x * qf[0][0] + vxyz.y * qf[1][0] +
	       vxyz.z * qf[2][0] + 1.0 * qf[3][0];

        s[1] = vxyz.x * qf[0][1] + vxyz.y * qf[1][1] + 
	       vxyz.z * qf[2][1] + 1.0 * qf[3][1];

        s[2] = vxyz.x * qf[0][2] + vxyz.y * qf[1][2] +
	       vxyz.z * qf[2][2] + 1.0 * qf[3][2];

        s[3] = vxyz.x * qf[0][3] + vxyz.y * qf[1][3] + 
	       vxyz.z * qf[2][3] + 1.0 * qf[3][3];

        double quad = s[0]*vxyz.x + s[1]*vxyz.y + 
		      s[2]*vxyz.z + s[3]*1.0;

        // Area weighting applies only to QUADRICTRI, and a zero area leaves the unweighted error,
        // so there is never a division by zero.
        if ( EdgeCost.QUADRICTRI == cost )
            if ( areaErr != 0.0 ) 
	        quad = quad / areaErr;
        return quad;
    }

    /**
    * main engine.  creates the levels of detail
    * for the mesh.
    * precondition:  mesh contains edge collapse costs,
    * edgeCollList is empty
    * @param m meshobject (not original mesh)
    * @param cost cost function
    * @param collapseList edge collapse list to be built
    * @param minCostQueue minimum cost queue
    * @param minCostQueueiter minimum cost queue RI  
    */
    void buildEdgeCollapseList( Mesh m, EdgeCost cost, 
			    TreeSet<EdgeCollapse> collapseList,
			    SortedSet<VertexPtr> minCostQueue,
			    List<Set<VertexPtr>> minCostQueueiter )
    {
        // Each pass dequeues one vertex. Affected vertices that keep an active triangle are
        // requeued.
        while ( 0 != minCostQueue.size() )
        {
            // The checks run only as assertions. The loop over active vertices has no effect.
            checkConsistency( minCostQueue, minCostQueueiter, m );

            // get next vertex to remove
            VertexPtr vptr = new VertexPtr(minCostQueue.first());
            minCostQueue.remove( minCostQueue.first() );

            Vertex v = m.getVertex( vptr.index );

            assert vptr.index == v.index;

            EdgeCollapse edgeCollapse = new EdgeCollapse();
            boolean isNeighborValid = insureEdgeCollapseValid(edgeCollapse, v, m, cost);

            // vfrom was dequeued above and is deactivated before the skip test, so a skipped vertex
            // also leaves the queue.
            m.getVertex(edgeCollapse.vfrom).bActive=false;

            if ( isNeighborValid ) continue;

            System.out.println("from: " + edgeCollapse.vfrom + " to: " +
	        edgeCollapse.vto );
            // vto takes on vfrom's quadric before the triangles are rewritten, so later cost
            // recalculation sees the merged error.
            setToVertexQuadric( m.getVertex( edgeCollapse.vto ), 
			    m.getVertex(edgeCollapse.vfrom), cost );

            Set<Integer> touchedVerts = new HashSet<Integer>();

            // update tri neighbors
            updateTriangles(edgeCollapse, v, touchedVerts, m );

            Set<Integer> vertsToRecalc = new HashSet<Integer>();

            /* update vertex neighbors, remove or add to queue */
            updateAffectedVerts( m, minCostQueueiter, minCostQueue, edgeCollapse,
			    touchedVerts, cost, vertsToRecalc );

            // Quadric costs are recalculated only after every touched vertex has updated its
            // neighbours and been requeued.
            recalcQuadricCollapseCosts( vertsToRecalc, m, cost );

            /* save edge collapse info, push to edgeCollapse list */
            if(DEBUG)
            {
            System.out.println( "---- Collapse # "+(count++)+" ----");
            m.dump();
            edgeCollapse.dumpEdgeCollapse();
            dumpset(minCostQueue);
            }

            // A copy is stored so the list entry keeps its own triangle sets.
            edgeCollapse.order = collapseList.size();
            collapseList.add(new EdgeCollapse(edgeCollapse));
        }
    }

    /**
    * check for consistency in min cost queue
    */
    void checkConsistency( SortedSet<VertexPtr> minCostQueue,
			    List<Set<VertexPtr>> minCostQueueiter,
			    Mesh m )
    {
        /* iterate through tris and verts se see if consistent */

        for (int i=0; i<m.numTriangles; i++)
        {
            Triangle tri = m.getTri(i);
            if (!tri.active) continue;

            Vertex v = m.getVertex(tri.vert1);
            assert v.hasTriNeighbor(tri.index);
            assert m.getVertex(v.index).bActive;

            v = m.getVertex(tri.vert2);
            assert v.hasTriNeighbor(tri.index);
            assert m.getVertex(v.index).bActive;

            v = m.getVertex(tri.vert3);
            assert v.hasTriNeighbor(tri.index);
            assert m.getVertex(v.index).bActive;
        }

        Iterator<VertexPtr> pos = minCostQueue.iterator();
        while ( pos.hasNext() )
        {
            int ii = pos.next().index;
            assert m.getVertex(ii).bActive;
        }

        Vertex v;
        for (int i=0; i<m.numVerts; i++)
        {
            v = m.getVertex(i);
            if ( v.bActive )
            {
            }
        }
    }

    boolean insureEdgeCollapseValid( EdgeCollapse edgeCollapse, 
			    Vertex v, Mesh m, 
			    EdgeCost cost )
    {
        boolean isNeighborValid=false;
        int i=0;

        do
        {
            // i is 1, 2, 3 on successive passes. The third pass ends at the i>2 test, so the
            // neighbour is recomputed at most twice.
            if (i++ > 2)
                break;

            edgeCollapse.vfrom = v.index;
            edgeCollapse.vto = v.minCostNeighbor;

            // A return value of true means the collapse must be skipped. This happens when there
            // is no neighbour, when vfrom is inactive, or when the retries run out.
            if (-1 == v.minCostNeighbor)
            {
                isNeighborValid = true;
                break;
            }

            if ( i > 2 || !m.getVertex( edgeCollapse.vfrom ).bActive ) 
            {
                isNeighborValid = true;
                break;
            }
            else if (m.getVertex(edgeCollapse.vto).bActive)
            {
                break;
            }

            // The target was already collapsed away, so a new cheapest neighbour is picked and the
            // loop tries again.
            switch( cost )
            {
                case SHORTEST: shortEdgeCollapseCost( m, v );
                                    break;
                case MELAX:    melaxCollapseCost( m, v );
                                    break;
                case QUADRIC:
                case QUADRICTRI: quadricCollapseCost( m, v );
                                    break;
                default: break;
            }

        } while (true);

        return isNeighborValid;
    }

    void updateAffectedVerts( Mesh m, 
			    List<Set<VertexPtr>> minCostQueueiter,
			    Set<VertexPtr> minCostQueue,
			    EdgeCollapse edgeCollapse,
			    Set<Integer> touchedVerts,
			    EdgeCost cost,
			    Set<Integer> vertsToRecalc )
    {
        Iterator<Integer> posInt = touchedVerts.iterator();

//remove all affected vertices from queue  

        while ( posInt.hasNext() )
        {
            final int ii = posInt.next().intValue();
            Vertex v = m.getVertex(ii);

            assert v.index == ii;

            VertexPtr oldPtr = new VertexPtr();
            oldPtr.index = ii;
            oldPtr.meshptr = m;
            minCostQueue.remove( oldPtr );

            updateAffectedVertNeighbors( v, edgeCollapse, touchedVerts );

            resetAffectedVertCosts( cost, m, v );

            removeVertIfNecessary( v, minCostQueue,
			    minCostQueueiter, m, cost, vertsToRecalc );
        }
   }

   void updateAffectedVertNeighbors( Vertex v, 
			    EdgeCollapse edgeCollapse,
			    Set<Integer> touchedVerts )
   {
        // Every other touched vertex gains vto as a neighbour, and vto gains every other touched
        // vertex. All of them then drop vfrom.
        if ( v.index != edgeCollapse.vto )
            v.vertNeighbors.add( edgeCollapse.vto );
        else
        {
            Iterator<Integer> pos1 = touchedVerts.iterator();
            while ( pos1.hasNext() )
            {
                int touchVertIndex = pos1.next().intValue();

                if (touchVertIndex != edgeCollapse.vto)
                    v.vertNeighbors.add( touchVertIndex );

            }
        }

        v.removeVertNeighbor(edgeCollapse.vfrom);
    }

    /**
     * Only SHORTEST and MELAX are recomputed here. Quadric costs are deferred to
     * recalcQuadricCollapseCosts.
     */
    void resetAffectedVertCosts( EdgeCost cost, Mesh m, Vertex v )
    {
        switch( cost )
        {
            case SHORTEST:
                            shortEdgeCollapseCost( m, v );break;

            case MELAX:    
                            melaxCollapseCost( m, v );
                            break;
            default: break;
        }
    }

    void removeVertIfNecessary( Vertex v, 
			    Set<VertexPtr> minCostQueue,
			    List<Set<VertexPtr>> minCostQueueiter,
			    Mesh m,
			    EdgeCost cost,
			    Set<Integer> vertsToRecalc )
    {

        boolean bFound = false;
        Iterator<Integer> pos1 = v.triNeighbors.iterator();
        while ( pos1.hasNext() )
        {
            int touchTriIndex = pos1.next().intValue();
            Triangle tritouch = m.getTri(touchTriIndex);

            // A vertex stays queued and active only while at least one of its triangles is active.
            // Otherwise it is deactivated.
            if (tritouch.active)
            {
                bFound = true;
                break;
            }
        }


        if ( bFound )
        {
            VertexPtr vptr = new VertexPtr();
            vptr.index = v.index;
            vptr.meshptr = m;
            minCostQueue.add( vptr );
            minCostQueueiter.set(vptr.index, minCostQueue);
            m.getVertex(vptr.index).bActive = true;

            // The vertex is recorded here and recalculated once all touched vertices are
            // processed.
            if ( EdgeCost.QUADRIC == cost ||
                EdgeCost.QUADRICTRI == cost )
            {
                vertsToRecalc.add( new Integer(v.index) );
            }
            System.out.println("\tvert affected: "+ v.index);
        }
        else
        {
            System.out.println("\tvert removed: "+ v.index);
            m.getVertex(v.index).bActive = false;
        }
    }

    void recalcQuadricCollapseCosts( Set<Integer> vertsToRecalc, 
			    Mesh m, EdgeCost cost )
    {
        if ( EdgeCost.QUADRIC == cost ||
            EdgeCost.QUADRICTRI == cost )
        {
            Iterator<Integer> pos1 = vertsToRecalc.iterator();
            while ( pos1.hasNext() )
            {
                int vertIndex = pos1.next().intValue();
                Vertex v0 = m.getVertex( vertIndex );
                quadricCollapseCost( m, v0 );
            }
        }
    }

    void setToVertexQuadric( Vertex v0, Vertex v1, 
			    EdgeCost cost )
    {
        // Other cost functions keep no quadrics, so nothing is merged for them.
        if ( EdgeCost.QUADRIC == cost || 
                EdgeCost.QUADRICTRI == cost )
        {
            double[][] q0 = new double[4][4];
            double[][] q1 = new double[4][4];

            v0.getQuadric( q0 );
            v1.getQuadric( q1 );

            for (int i=0; i<4; i++)
                for (int j=0; j<4; j++)
                    q0[i][j] += q1[i][j];

            v0.setQuadric( q0 );

            // Areas add up in the same way as the quadrics, so the weighting keeps following the
            // merged region.
            if ( EdgeCost.QUADRICTRI == cost )
                v0.QTriArea = v0.QTriArea + v1.QTriArea;
        }
    }

    void dumpset( Set<VertexPtr> minCostQueue )
    {
        System.out.println("+++ Dumping set of vertices +++");
        int count=0;

        // for each vertice
        Iterator<VertexPtr> pos = minCostQueue.iterator();
        while ( pos.hasNext() )
        {
            VertexPtr vptr = pos.next();
            int removeVertInt = vptr.index;
            Vertex vertToRemove = (vptr.meshptr).getVertex( removeVertInt );

            System.out.println("\tvertex " + (count++) +" in set: " + removeVertInt + " cost: " +
			       vertToRemove.cost + " min edge vert: " +
			       vertToRemove.minCostNeighbor );
        }
        System.out.println("+++ End of dumping set of vertices +++ ");
    }

    void updateTriangles( EdgeCollapse edgeCollapse, Vertex v0, 
			    Set<Integer> touchedVerts, Mesh m )
    {
        // for every triangle that this vertice touches
        Iterator<Integer> pos = v0.triNeighbors.iterator();
        while ( pos.hasNext() )
        {
            int ii = pos.next().intValue();
            Triangle tri = m.getTri(ii);

            if (!tri.active) continue;

            boolean bIsTriRemoved = false;

            /* if tri contains both vert0 and vert1 */
            if ( tri.hasVertex( edgeCollapse.vfrom ) &&
                tri.hasVertex( edgeCollapse.vto ) )
            {
                edgeCollapse.trisRemoved.add( new Integer(ii) );
                tri.changeVertex( edgeCollapse.vfrom, edgeCollapse.vto );
                bIsTriRemoved = true;
                tri.active = false;
            }
            else
            {
                tri.changeVertex( edgeCollapse.vfrom, edgeCollapse.vto );
                tri.calcNormal();
                m.getVertex( edgeCollapse.vto ).addTriNeighbor( new Integer(ii) );

                // A triangle whose area falls below 1e-6 after the move is treated as degenerate
                // and removed as well.
                if ( tri.calcArea() < 1e-6 )
                {
                    tri.active = false;
                    edgeCollapse.trisRemoved.add( new Integer(ii) );
                    bIsTriRemoved = true;
                }
                else
                    edgeCollapse.trisAffected.add( new Integer(ii) );
            }

            touchedVerts.add( new Integer(tri.vert1) );
            touchedVerts.add( new Integer(tri.vert2) );
            touchedVerts.add( new Integer(tri.vert3) );

            // A removed triangle is dropped from the neighbour lists of every vertex it
            // references.
            if ( bIsTriRemoved )
            {
                Vertex v2 = m.getVertex(tri.vert1);
                v2.removeTriNeighbor( ii );

                v2 = m.getVertex(tri.vert2);
                v2.removeTriNeighbor( ii );

                v2 = m.getVertex(tri.vert3);
                v2.removeTriNeighbor( ii );
            }
        }
    }

    /**
    * split a vertex
    */
    boolean splitVertex()
    {
        // This undoes one collapse, stepping backwards through the list. It returns false when
        // there is nothing earlier to undo.
        if ( edgeCollapseIter == edgeCollList.first() )
            return false;

        edgeCollapseIter = edgeCollList.lower(edgeCollapseIter);

        EdgeCollapse collapse = edgeCollapseIter;

        Set<Integer> touchedVert = new HashSet<Integer>();

        // for all triangles that were removed, place them back into mesh
        Iterator<Integer> posTriRemoved = collapse.trisRemoved.iterator();
        while ( posTriRemoved.hasNext() )
        {
            int ii = posTriRemoved.next().intValue();
            Triangle tri = newmesh.getTri(ii);
            tri.active = true;

            touchedVert.add( new Integer(tri.vert1) );
            touchedVert.add( new Integer(tri.vert2) );
            touchedVert.add( new Integer(tri.vert3) );
        }

        // for all triangles that were affected
        Iterator<Integer> posTriAffected = collapse.trisAffected.iterator();
        while ( posTriAffected.hasNext() )
        {
            int ii = posTriAffected.next().intValue();
            Triangle tri = newmesh.getTri(ii);
            // This reverses the collapse's vertex replacement and recomputes the normal.
            tri.changeVertex( collapse.vto, collapse.vfrom );
            tri.calcNormal();

            touchedVert.add( new Integer(tri.vert1) );
            touchedVert.add( new Integer(tri.vert2) );
            touchedVert.add( new Integer(tri.vert3) );
        }

        // for all vertices affected
        Iterator<Integer> posVertAffected = touchedVert.iterator();

        // update vert normals
        while ( posVertAffected.hasNext() )
        {
            newmesh.calcOneVertNormal( posVertAffected.next().intValue() );
        }

        // Restored triangles become visible again.
        nVisTriangles += collapse.trisRemoved.size();
        return true;
    }

    String getEdgeCostDesc()
    {
        switch ( cost )
        {
            case SHORTEST:
                return "Shortest Edge";
            case MELAX:
                return "Melax";
            case QUADRIC:
                return "Quadric";
            case QUADRICTRI:
                return "Quadric Weighted by Triangle Area";
            default:
                assert false;
        }

        return "Error";
    }

    /**
    * holder for vertex pointer and mesh so
    * can sort vertices inside of TreeSet sanely
    */
    static class VertexPtr implements Comparable<VertexPtr>
    {
        /**
         * Holds the mesh and an index rather than a cost, so comparisons always read the vertex's
         * current cost.
         */
        Mesh meshptr;
        int index;
        
        public VertexPtr()
        {
        	
        }
        
        public VertexPtr(VertexPtr v)
        {
        	this.meshptr=v.meshptr;
        	this.index=v.index;
        }
       
       /*
        * compares this to other by vertex cost
        * @param other the object this should be compared to
        * @return positive if this has greater precedence than other,
        * negative if less precedence, and 0 if tied
        */
		@Override
		public int compareTo(VertexPtr o) {
			// Order is by the vertex's current cost read through the mesh, ascending, so first()
			// of a sorted set of VertexPtr is the cheapest vertex. A cost must not change while
			// its VertexPtr sits in a TreeSet, because the set's order is read through this call.
			double diff=meshptr.getVertex(index).cost-o.meshptr.getVertex(o.index).cost;

			// Only the sign of the difference is returned, so costs closer than one unit still
			// order correctly. For example, 0.25 against 0.5 gives -1.
			return (diff<0?-1:diff>0?1:Integer.compare(index, o.index));
		}

    }
}
