/*
 * Builds the oct tree once on the calling thread. It then meshes the eight top cells, or the root
 * alone when it was not split, as separate pool tasks. It collects their shapes in task order into
 * one new branch group and blocks until every task is done.
 */
package no.zenriro.hvrc.rad.calc.intersect.csg.visualisation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.rad.vis.marchingcube.Cube;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;

/**
 * Surface of a distance field from an oct tree whose eight top cells are meshed in parallel.
 */
public class ThreadedDistanceOctTreeVisualisation {
    /**
     * One pool is shared by all instances, with one thread per available processor.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private final DistanceOctTree octTree;

    public ThreadedDistanceOctTreeVisualisation(DistanceOctTree octTree) {
        this.octTree = octTree;
    }

    /**
     * Builds and returns the surface group; blocks until all parts are done.
     */
    public BranchGroup update(Appearance appearance, int depth) throws Exception {
        // A negative depth is clamped to 0, so the root is then a single leaf.
        DistanceOctTree.OctTreeNode root = octTree.create(octTree.aabb.getLower(), octTree.aabb.getUpper(), Math.max(0, depth));
        List<DistanceOctTree.OctTreeNode> parts = new ArrayList<>();
        if (root.children.length == 0) {
            parts.add(root);
        } else {
            for (DistanceOctTree.OctTreeNode child : root.children) {
                parts.add(child);
            }
        }
        List<Future<Shape3D>> futures = new ArrayList<>();
        for (DistanceOctTree.OctTreeNode part : parts) {
            // Each task owns its sink and Cube; the tasks share only the tree and its distance
            // producer, which several threads call at once.
            futures.add(executor.submit(() -> {
                IndexedTriangleSink sink = new IndexedTriangleSink(appearance);
                DistanceOctTree.generate(part, sink, new Cube());
                return sink.createShape();
            }));
        }
        BranchGroup bg = SGUtils.createBranchGroup();
        for (Future<Shape3D> future : futures) {
            // get rethrows a task's failure wrapped in ExecutionException, and parts without
            // triangles give null and are skipped.
            Shape3D shape = future.get();
            if (shape != null) {
                bg.addChild(shape);
            }
        }
        return bg;
    }
}
