/*
 * Holds one mesh corner with its position, normal and neighbour links; Mesh sets valid to false
 * once the vertex is collapsed into another.
 */
package no.zenriro.hvrc.utils.j3d.optimise.collapse;

import java.util.HashSet;
import java.util.Set;

import no.zenriro.hvrc.utils.j3d.Vec3;

public class Vertex {
    public Vec3 pos = new Vec3();
    public int index;
    public Vec3 vertexNormal = new Vec3();
    Set<Vertex> vertexNeighbors = new HashSet<Vertex>();
    Set<Triangle> triangleNeighbors = new HashSet<Triangle>();

    boolean valid = true;

    public Vertex(int index, float x, float y, float z) {
        pos.set(x, y, z);
        this.index = index;
    }

    public void calculateNormal() {
        // Adds the normals of the adjacent triangles without weighting, so triangleNeighbors must
        // be filled first.
        vertexNormal.set(0, 0, 0);
        for (Triangle t : triangleNeighbors) {
            vertexNormal.add(t.normal);
        }
        vertexNormal.normalize_();
    }

    @Override
    public String toString() {
        return "Vertex{" + "pos=" + pos + '}';
    }
}
