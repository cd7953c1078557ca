/*
 * Holds one triangle's corners in order, its plane as a unit normal and offset, and the edge
 * collapse last built for each edge slot. Mesh edits triangles through replaceVertex and
 * createEdge, which remove replaced entries from the queue it passes in.
 */
package no.zenriro.hvrc.utils.j3d.optimise.collapse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class Triangle {
    final Mesh mesh;
    final int index;
    final List<Vertex> vs = new ArrayList<Vertex>(3);
    final EdgeCollapse[] edges = new EdgeCollapse[3];
    final Vec3 normal = new Vec3();
    float d = 0;

    public Triangle(Mesh m, int index, Vertex v0, Vertex v1, Vertex v2) {
        this.mesh = m;
        this.index = index;
        vs.add(v0);
        vs.add(v1);
        vs.add(v2);
        calcNormal();
    }

    void calcNormal() {
        Vec3 p0 = vs.get(0).pos;
        Vec3 p1 = vs.get(1).pos;
        Vec3 p2 = vs.get(2).pos;
        // The normal is (p1-p0)×(p2-p1), so its direction follows the corner order, and d makes
        // distance(p0) zero; for a degenerate triangle the normal stays zero, d is zero and every
        // distance is 0.
        Vec3 v0 = new Vec3().sub_(p1, p0);
        Vec3 v1 = new Vec3().sub_(p2, p1);
        normal.cross_(v0, v1);
        if (normal.lengthSquared() > 0) {
            normal.normalize_();
        }
        d = -normal.dot(p0);
    }

    boolean replaceVertex(Vertex from, Vertex to, Collection<EdgeCollapse> edgeCollapses) {
        int i = vs.indexOf(from);
        if (i >= 0) {
            vs.get(i).triangleNeighbors.remove(this);
            vs.set(i, to);
            to.triangleNeighbors.add(this);
            EdgeCollapse e1 = createEdge(i, edgeCollapses);
            if (!e1.isBorder) {
                edgeCollapses.add(e1);
            }
            // (i+2)%3 is the previous edge, which ends at slot i. For i = 0 that is edge 2
            // (v2→v0), so both edges touching the new vertex are rebuilt.
            EdgeCollapse e = createEdge((i + 2) % 3, edgeCollapses);
            if (!e.isBorder) {
                edgeCollapses.add(e);
            }
            return true;
        }

        return false;
    }

    public float distance(Vec3 p) {
        return normal.dot(p) + d;
    }

    public EdgeCollapse createEdge(int i, Collection<EdgeCollapse> edgeCollapses) {
        EdgeCollapse old = edges[i];
        // The replaced candidate is invalidated and dequeued, so each slot has at most one queued
        // entry; slot i is the edge from corner i to corner i+1.
        if (old != null) {
            old.valid = false;
            edgeCollapses.remove(old);
        }
        EdgeCollapse e = new EdgeCollapse(vs.get(i), vs.get((i + 1) % 3));
        edges[i] = e;
        return e;
    }
}
