/*
 * Turns a CSG shape into triangle meshes on a shared thread pool and hands the results to a Java3D
 * branch group. The caller records a request with set. Each call to updateFromJava3DThread does
 * one of two things. When no futures are pending, it starts a batch for the latest request.
 * Otherwise it moves finished results into their sinks. A batch splits the shape's bounding box
 * into a grid of sub-boxes, one per pre-built sink, and each task fills its sink with triangles
 * from visible octree leaves.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.DistanceCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.CubeTriangleSink;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.DistanceOctTree;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.IndexedTriangleSink;
import no.zenriro.hvrc.rad.vis.marchingcube.Cube;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;

public class ThreadedOctTreeVisualisation {
    /**
     * Static, so every instance shares one pool sized to the available processors.
     */
    private static final ExecutorService defaultExecutor =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private BranchGroup bg = SGUtils.createBranchGroup();
    /**
     * Pending tasks of the current batch; an empty list is what allows a new batch to start.
     */
    private List<Future<CubeTriangleSink>> futures = new CopyOnWriteArrayList<>();
    /**
     * One sink per sub-box, built once and reused by every batch, in the index order of the loops
     * in createFutures.
     */
    private List<CubeTriangleSink> sinks = new ArrayList<>();
    private Appearance appearance;
    /**
     * Latest request. Null means nothing is waiting, and a later set overwrites an earlier one
     * that has not started.
     */
    private CsgNode dirtyCsgNode = null;
    private int dirtyDepth = 0;
    /**
     * Sub-boxes per axis: 4 gives 4*4*4 = 64 sinks and 64 tasks per batch.
     */
    private int sinksPerSide = 4;

    public ThreadedOctTreeVisualisation(Appearance appearance) {
        this.appearance = appearance;
        for (int x = 0; x < sinksPerSide * sinksPerSide * sinksPerSide; x++) {
            CubeTriangleSink sink = new IndexedTriangleSink(appearance);
            sinks.add(sink);
            bg.addChild(sink.getBG());
        }

    }

    public BranchGroup getBG() {
        return this.bg;
    }

    public void set(CsgNode dirtyCsgNode, int dirtyDepth) {
        this.dirtyCsgNode = dirtyCsgNode;
        this.dirtyDepth = dirtyDepth;
    }

    /**
     * to be invoked from a Java3D thread
     */
    public void updateFromJava3DThread() {
        // Starting only after all previous futures were removed keeps two tasks from writing into
        // the same sink at once.
        if (futures.isEmpty()) {
            if (dirtyCsgNode != null) {
                populateFutures(dirtyCsgNode, dirtyDepth);
                dirtyCsgNode = null;
                dirtyDepth = 0;
            }
        } else {
            processFutures();
        }
    }

    private void populateFutures(CsgNode csgNode, int depth) {
        Node node = CsgNodeToNode.toNode(csgNode, new Mat4());
        BBox box = AABBCreator.createAABB(node);
        DistanceOctTree octTree = new DistanceOctTree(box, DistanceCreator.createDistanceProducer(node));
        futures.clear();
        futures.addAll(createFutures(octTree, depth));
    }

    private List<Future<CubeTriangleSink>> createFutures(DistanceOctTree octTree, int depth) {
        List<Future<CubeTriangleSink>> futures = new ArrayList<>();
        List<Vec3> middles = new ArrayList<>();

        Vec3 lower = octTree.aabb.getLower();
        Vec3 upper = octTree.aabb.getUpper();

        // Builds sinksPerSide + 1 evenly spaced points; with 4 the ratios are 0, 0.25, 0.5, 0.75
        // and 1, and their components bound the cells on each axis.
        for (int x = 0; x <= sinksPerSide; x++) {
            float ratio = x / (float) sinksPerSide;
            Vec3 middle = new Vec3().interpolate_(lower, upper, ratio);
            middles.add(middle);
        }
        int counter = 0;
        for (int x = 0; x < sinksPerSide; x++) {
            for (int y = 0; y < sinksPerSide; y++) {
                for (int z = 0; z < sinksPerSide; z++) {
                    // The x bound comes from index z and the z bound from index x, so cell (x, y,
                    // z) spans middles z..z+1 in x, y..y+1 in y and x..x+1 in z; counter still
                    // pairs each cell with its own sink.
                    Vec3 aabbLow = new Vec3(middles.get(z).x, middles.get(y).y, middles.get(x).z);
                    Vec3 aabbHigh = new Vec3(middles.get(z + 1).x, middles.get(y + 1).y, middles.get(x + 1).z);
                    BBox box = new BBox(aabbLow, aabbHigh);
                    DistanceOctTree subTree = new DistanceOctTree(box, octTree.distanceProducer);
                    CubeTriangleSink cubeTriangleSink = sinks.get(counter);
                    // Two levels fewer than requested, since 4 parts per axis equal two halvings
                    // (2 × 2 = 4).
                    Future<CubeTriangleSink> future = defaultExecutor.submit(() -> updateTriangles(subTree, depth - 2, cubeTriangleSink));
                    futures.add(future);
                    counter++;

                }
            }
        }
        return futures;
    }


    /**
     * Finished futures are collected during the loop and removed afterwards. A failed task is
     * printed and still removed, so it cannot hold up the next batch.
     */
    private void processFutures() {
        List<Future<CubeTriangleSink>> finishedFutures = new ArrayList<>();
        for (Future<CubeTriangleSink> future : futures) {
            if (future.isDone()) {
                finishedFutures.add(future);
                try {
                    CubeTriangleSink s = future.get();
                    // The branch group update runs here, on the polling thread, not in the worker.
                    s.updateBranchGroup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!finishedFutures.isEmpty()) {
            System.out.println("processed " + finishedFutures.size() + " futures");
        }
        futures.removeAll(finishedFutures);
    }

    static public CubeTriangleSink updateTriangles(DistanceOctTree octTree, int depth, CubeTriangleSink sink) {
        sink.clear();
        DistanceOctTree.OctTreeNode tree = octTree.create(octTree.aabb.getLower(), octTree.aabb.getUpper(), depth);
        generateBoxes(tree, sink, new Cube());
        return sink;
    }

    /**
     * Depth-first walk; a single Cube is reloaded with initCorners for each visible leaf before
     * generating.
     */
    private static void generateBoxes(DistanceOctTree.OctTreeNode node, CubeTriangleSink sink, Cube cube) {
        if (node.children.length == 0) {
            if (node.visible) {
                node.initCorners(cube);
                cube.generate(0, sink);
                Thread.yield();
            }
            //recursion exit
            return;
        }
        for (DistanceOctTree.OctTreeNode child : node.children) {
            generateBoxes(child, sink, cube);
        }
    }
}
