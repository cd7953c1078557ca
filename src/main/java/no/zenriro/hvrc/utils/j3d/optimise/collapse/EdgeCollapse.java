/*
 * Scores moving vertex from onto its neighbour to, so Mesh can keep candidates cheapest first in a
 * TreeSet; valid marks entries made stale by later edits.
 */
package no.zenriro.hvrc.utils.j3d.optimise.collapse;

import java.util.HashSet;

public class EdgeCollapse implements Comparable<EdgeCollapse> {
    final Vertex from;
    final Vertex to;
    final float cost;
    public boolean valid = true;
    boolean isBorder = false;

    public EdgeCollapse(Vertex from, Vertex to) {
        this.from = from;
        this.to = to;
        // Any neighbour that shares fewer than two triangles with from puts from on an open edge,
        // so the move is marked border and gets the largest cost.
        for (Vertex v : from.vertexNeighbors) {
            HashSet<Triangle> s = new HashSet<Triangle>(v.triangleNeighbors);
            s.retainAll(from.triangleNeighbors);
            if (s.size() < 2) {
                isBorder = true;
                break;
            }
        }
        if (isBorder) {
            cost = Float.MAX_VALUE;
        } else {
            float max_cost = 0;
            for (Triangle t : from.triangleNeighbors) {
                max_cost = Math.max(max_cost, Math.abs(t.distance(to.pos)));
            }
            // If to lies on every plane around from, the maximum distance is 0, so the cost is 0
            // whatever the edge length.
            cost = max_cost * from.pos.distance(to.pos);
        }
    }

    @Override
    public int compareTo(EdgeCollapse other) {
        if (other == this) {
            return 0;
        }
        if (cost < other.cost) {
            return -1;
        }
        if (cost > other.cost) {
            return 1;
        }

        // Equal costs fall back to hash codes, so distinct candidates with equal cost are both
        // kept in the TreeSet.
        return (hashCode() < other.hashCode()) ? -1 : 1;
    }

}
