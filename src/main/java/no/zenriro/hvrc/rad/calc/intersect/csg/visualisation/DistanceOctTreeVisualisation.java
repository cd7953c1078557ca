package no.zenriro.hvrc.rad.calc.intersect.csg.visualisation;

import no.zenriro.hvrc.rad.vis.marchingcube.Cube;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;

/**
 * Surface of a distance field built from an oct tree on a worker thread (updateTriangles) and
 * shown later from the scene graph thread (updateJava3D).
 */
public class DistanceOctTreeVisualisation {
    private final IndexedTriangleSink sink;

    public DistanceOctTreeVisualisation(Appearance appearance) {
        sink = new IndexedTriangleSink(appearance);
    }

    public BranchGroup getBG() {
        return sink.getBG();
    }

    public void updateTriangles(DistanceOctTree octTree, int depth) {
        DistanceOctTree.OctTreeNode root = octTree.create(octTree.aabb.getLower(), octTree.aabb.getUpper(), depth);
        sink.clear();
        DistanceOctTree.generate(root, sink, new Cube());
    }

    public void updateJava3D() {
        sink.updateBranchGroup();
    }
}
