/*
 * Turns packed coordinates and triangle indices into a linked graph of vertices and triangles,
 * then simplifies it by collapsing edges. The constructor links each vertex to its triangles and
 * neighbours, computes normals, and queues every non-border edge collapse in edgeCollapses,
 * cheapest first. collapse moves one vertex onto another, drops the triangles that become
 * degenerate, and rebuilds the edges around the survivor. optimise drains the queue, toIndexedMesh
 * flattens the live triangles back to an indexed mesh, and main performs one collapse per key
 * press in a wireframe viewer.
 */
package no.zenriro.hvrc.utils.j3d.optimise.collapse;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.Extrusion;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedMesh;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTrianglesGeometry;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Tuple3f;

public class Mesh {

    /**
     * Indexed by the original vertex index and never shrunk, so collapsed vertices stay here with
     * valid set to false.
     */
    List<Vertex> vertexList = new ArrayList<Vertex>();
    List<Triangle> triangleList = new ArrayList<Triangle>();
    Set<Vertex> vertexSet = new HashSet<Vertex>();
    /**
     * Only this set loses triangles on collapse, while triangleList keeps every triangle built, so
     * rendering and validation use this set.
     */
    Set<Triangle> triangleSet = new HashSet<Triangle>();
    /**
     * Ordered by EdgeCollapse.compareTo, so pollFirst yields the cheapest candidate; entries can
     * be stale and are checked through valid.
     */
    TreeSet<EdgeCollapse> edgeCollapses = new TreeSet<EdgeCollapse>();

    public static void main(final String[] args) {
        IndexedMesh mesh = createGrid();
        final Mesh m = new Mesh(mesh.createCoordinates(), mesh.createIndices());
        m.dump();
        m.validate();

        final BranchGroup g = toJava3D(m);
        final BranchGroup bg = SGUtils.wrapInBrancGroup(g);
        ObjectViewer t = ObjectViewer.view(bg);

        t.canvas3D.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                EdgeCollapse edgeCollapse = null;
                // Stale entries are discarded until a valid one is found; if the queue empties
                // first, edgeCollapse holds the last stale entry and the check below skips it.
                while (!m.edgeCollapses.isEmpty()) {
                    edgeCollapse = m.edgeCollapses.pollFirst();
                    if (edgeCollapse != null && edgeCollapse.valid) {
                        break;
                    } else {
                        System.out.println("invalid or null edge collapse: " + edgeCollapse);
                    }
                }
                if (edgeCollapse != null) {
                    if (edgeCollapse.valid) {
                        System.out.println("collapse " + edgeCollapse.from.index + " " + edgeCollapse.to.index + " " + edgeCollapse.cost);
                        m.collapse(edgeCollapse.from, edgeCollapse.to);
                        m.validate();
                        bg.removeAllChildren();
                        bg.addChild(toJava3D(m));
                    }
                } else {
                    System.err.println("edgeCollapse is null");
                }
            }
        });
    }

    /**
     * Create a test mesh by extruding a straight line along a series of rotated and translated transforms.
     */
    static IndexedMesh createGrid() {
        final List<Vec3> curve = new ArrayList<Vec3>();
        for (int i = 0; i < 10; i++) {
            curve.add(new Vec3(i, 0, 0));
        }

        final List<Mat4> xfs = new ArrayList<Mat4>();
        for (int i = 0; i < 10; i++) {
            xfs.add(new Mat4().rotateEulerDeg(30 * i, 0, 0).translate(0, 5, 0));
        }

        final IndexedMesh mesh = Extrusion.createMesh(curve, xfs, false, false);
        return mesh;
    }

    /**
     * Render a Mesh as triangle arrays.
     *
     * @param m the mesh
     * @return a rendered Java3D scene graph
     */
    static BranchGroup toJava3D(final Mesh m) {
        Appearance commonAppearance = new Appearance();
        // POLYGON_LINE draws edges only and CULL_NONE keeps back faces, so every triangle stays
        // visible as the mesh is collapsed.
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0.0f);
        commonAppearance.setPolygonAttributes(pa);
        final BranchGroup bg = SGUtils.wrapInBrancGroup(new Shape3D(new IndexedTrianglesGeometry(m.toIndexedMesh()).geom,
                                                                    commonAppearance));
        return bg;
    }

    static BranchGroup toJava3D(final IndexedMesh mesh) {
        Appearance commonAppearance = new Appearance();
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0.0f);
        commonAppearance.setPolygonAttributes(pa);
        final BranchGroup bg = SGUtils.wrapInBrancGroup(new Shape3D(new IndexedTrianglesGeometry(mesh).geom,
                                                                    commonAppearance));
        return bg;
    }

    public static Mesh createMeshFromTuples(Tuple3f[] triangles) {
        final IndexedMesh mesh = indexifyTriangleArray(triangles);
        Mesh m = new Mesh(mesh.createCoordinates(), mesh.createIndices());
        return m;
    }

    public Mesh(float[] positions, int[] indices) {
        // Integer division drops trailing values that do not complete a triple; for example 12
        // floats give 4 vertices, and Vertex i keeps index i.
        for (int i = 0; i < positions.length / 3; i++) {
            vertexList.add(new Vertex(i, positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]));
        }

        for (int i = 0; i < indices.length / 3; i++) {
            int i0 = indices[i * 3 + 0];
            int i1 = indices[i * 3 + 1];
            int i2 = indices[i * 3 + 2];
            Vertex v0 = vertexList.get(i0);
            Vertex v1 = vertexList.get(i1);
            Vertex v2 = vertexList.get(i2);
            // A triangle's index is its position in the index array; the neighbour sets are hash
            // sets, so an edge shared by two triangles links its vertices once.
            Triangle t = new Triangle(this, i, v0, v1, v2);
            triangleList.add(t);
            v0.triangleNeighbors.add(t);
            v0.vertexNeighbors.add(v1);
            v0.vertexNeighbors.add(v2);

            v1.triangleNeighbors.add(t);
            v1.vertexNeighbors.add(v0);
            v1.vertexNeighbors.add(v2);

            v2.triangleNeighbors.add(t);
            v2.vertexNeighbors.add(v0);
            v2.vertexNeighbors.add(v1);
        }

        // Normals are computed only after every triangle is linked, because each vertex normal
        // sums the normals of its triangles.
        for (Vertex v : vertexList) {
            v.calculateNormal();
        }

        vertexSet.addAll(vertexList);
        triangleSet.addAll(triangleList);
        // Edge collapses come last since their border test and cost read the neighbour sets filled
        // above.
        createEdgeCollapseList();
    }

    private void createEdgeCollapseList() {
        // Each triangle creates edges v0→v1, v1→v2 and v2→v0, so a shared edge gets a candidate
        // from each of its triangles; border candidates stay in the triangle's edges slots but are
        // not queued.
        for (Triangle t : triangleSet) {
            for (int i = 0; i < 3; i++) {
                EdgeCollapse e = t.createEdge(i, edgeCollapses);
                if (!e.isBorder) {
                    edgeCollapses.add(e);
                }

            }
        }
        System.out.println("edge collapses " + edgeCollapses.size() + " " + triangleSet.size());
    }

    private void collapse(int a, int b) {
        collapse(vertexList.get(a), vertexList.get(b));
    }

    void collapse(Vertex from, Vertex to) {
        // Non-neighbours or an already collapsed vertex leave the mesh untouched, with only a
        // message printed.
        if (!from.vertexNeighbors.contains(to) || !to.vertexNeighbors.contains(from)) {
            System.err.println("Error: trying to collapse vertices that is not neighbors " + from.index + " " + to.index);
            return;
        }
        if (!from.valid || !to.valid) {
            System.err.println("From or to is not valid");
            return;
        }

        // Triangles that will be void after collapse
        Set<Triangle> collapseTriangles = new HashSet<Triangle>(from.triangleNeighbors);
        // Triangles holding both from and to end up naming to twice once from is replaced, so they
        // are removed below.
        collapseTriangles.retainAll(to.triangleNeighbors);

        HashSet<Vertex> oldNeighbours = new HashSet<Vertex>(from.vertexNeighbors);

        // Connect all neighbors on from to to if possible
        for (Vertex v : from.vertexNeighbors) {
            // Every triangle around from contains at least one neighbour of from, so all are
            // reached; later visits find no from and replaceVertex does nothing.
            for (Triangle t : v.triangleNeighbors) {
                t.replaceVertex(from, to, edgeCollapses);
            }
            v.vertexNeighbors.remove(from);
            v.vertexNeighbors.add(to);
        }

        to.vertexNeighbors.addAll(oldNeighbours);
        to.vertexNeighbors.remove(from);
        // When to was itself one of from's neighbours, the loop above added to to its own set, so
        // it is removed here along with from.
        to.vertexNeighbors.remove(to);

        // remove outside path to collapse triangles
        for (Triangle t : collapseTriangles) {
            for (Vertex v : t.vs) {
                v.triangleNeighbors.remove(t);
            }
        }

        for (Triangle t : collapseTriangles) {
            // Their edges, including those just rebuilt by replaceVertex, are invalidated and
            // dequeued so main and optimise skip them.
            for (EdgeCollapse e : t.edges) {
                e.valid = false;
                edgeCollapses.remove(e);
            }
        }

        // remove collapse triangles
        triangleSet.removeAll(collapseTriangles);

        from.valid = false;

        // rebuild the edge collapses of all triangles now touching to or one of its neighbours
        Set<Triangle> rebuildTriangles = new HashSet<Triangle>(to.triangleNeighbors);
        for (Vertex v : to.vertexNeighbors) {
            rebuildTriangles.addAll(v.triangleNeighbors);
        }
        for (Triangle t : rebuildTriangles) {
            for (int i = 0; i < 3; i++) {
                EdgeCollapse e = t.createEdge(i, edgeCollapses);
                if (!e.isBorder) {
                    edgeCollapses.add(e);
                }
            }
        }
    }

    private void dump() {
        System.out.println("Mesh " + triangleSet.size());
        for (Triangle t : triangleSet) {
            System.out.print("  " + t.index + " " + t.vs);
        }
        System.out.println();
    }

    private void validate() {
        // Reports through System.err only: each live triangle must be linked from its vertices,
        // and each vertex's triangle count must equal how often live triangles name it.
        Map<Vertex, Integer> countMap = new HashMap<Vertex, Integer>();
        for (Triangle t : triangleSet) {
            for (Vertex v : t.vs) {
                if (!v.triangleNeighbors.contains(t)) {
                    System.err.println("Vertex do not contain triangle");
                }

                Integer count = countMap.get(v);
                if (count == null) {
                    count = 0;
                }
                countMap.put(v, count + 1);

                if (!v.valid) {
                    System.err.println("Vertex in triangle is not valid");
                }

                for (Vertex vn : v.vertexNeighbors) {
                    if (!vn.valid) {
                        System.err.println("Neighboring vertex is not valid");
                    }
                }
            }
        }

        for (Map.Entry<Vertex, Integer> e : countMap.entrySet()) {
            if (e.getKey().triangleNeighbors.size() != e.getValue()) {
                System.err.println("Number of triangles in vertex do not match what was touched by iterating triangles. "
                                           + e.getKey().triangleNeighbors.size() + " != " + e.getValue());
            }
        }
    }

    public IndexedMesh toIndexedMesh() {
        // Each live triangle adds its three corner positions in HashSet order, so output triangle
        // order is not fixed; equal positions are merged below.
        Vec3[] a = new Vec3[triangleSet.size() * 3];
        int i = 0;
        for (Triangle t : triangleSet) {
            for (int j = 0; j < 3; j++) {
                a[i++] = t.vs.get(j).pos;
            }
        }
        return indexifyTriangleArray(a);
    }

    public static IndexedMesh indexifyTriangleArray(final Tuple3f[] vs) {
        // Tuple3f equality and hashing compare coordinates, so equal positions share one index;
        // corners A,B,C,B,D,C give vertices A,B,C,D and indices 0,1,2,1,3,2.
        final Map<Tuple3f, Integer> vert2idx = new HashMap<Tuple3f, Integer>();
        final List<Tuple3f> idx2vert = new ArrayList<Tuple3f>();
        final int[] indices = new int[vs.length];
        int p = 0;
        for (final Tuple3f v : vs) {
            Integer idx = vert2idx.get(v);
            if (idx == null) {
                idx = idx2vert.size();
                vert2idx.put(v, idx);
                idx2vert.add(v);
            }
            indices[p++] = idx;
        }
        return new IndexedMesh(Vec3.toPackedFloats(idx2vert), indices);
    }

    public void optimise() {
        // Every polled entry is dropped, and a rejected one returns only if a later collapse
        // rebuilds its triangle; each collapse invalidates one vertex, which bounds the number of
        // collapses, so the loop ends.
        while (!edgeCollapses.isEmpty()) {
            EdgeCollapse edgeCollapse = edgeCollapses.pollFirst();
            // Cost is the maximum plane distance times the edge length, so the threshold admits
            // only moves like those inside a flat region, where to lies on every plane around
            // from.
            if (edgeCollapse.valid && edgeCollapse.cost < 0.000001) {
                collapse(edgeCollapse.from, edgeCollapse.to);
            }
        }
    }
}
