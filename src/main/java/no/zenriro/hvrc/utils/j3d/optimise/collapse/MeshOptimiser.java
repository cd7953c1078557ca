/*
 * Runs the collapse optimiser on an indexed triangle set and returns the result re-indexed; main
 * shows the optimised demo grid in a viewer.
 */
package no.zenriro.hvrc.utils.j3d.optimise.collapse;

import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedMesh;
import no.zenriro.hvrc.utils.j3d.geometry.IndexedTriangles;

import org.jogamp.java3d.BranchGroup;

public class MeshOptimiser {

    public static void main(final String[] args) {
        IndexedMesh mesh = Mesh.createGrid();
        final BranchGroup j3dBG = Mesh.toJava3D(optimise(mesh));
        ObjectViewer.view(j3dBG);
    }

    public static IndexedMesh optimise(final IndexedTriangles triangles) {
        final Mesh m = new Mesh(triangles.createCoordinates(), triangles.createIndices());
        m.optimise();
        // Rebuilt from live triangles only, so vertex numbering differs from the input.
        return m.toIndexedMesh();
    }
}
