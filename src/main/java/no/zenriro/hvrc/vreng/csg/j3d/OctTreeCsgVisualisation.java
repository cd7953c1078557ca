/*
 * Builds an octree-based distance visualisation of a CSG node off the render thread. set() records
 * the latest node and quality and toggles visibility. update() first handles a finished job by
 * pushing its triangles into the scene graph, then starts a job for any pending node. Each job
 * deep-clones the node, converts it to a model node, derives its bounding box and a distance
 * producer, and fills an octree to the depth the quality gives.
 */
package no.zenriro.hvrc.vreng.csg.j3d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.DistanceCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.DistanceOctTree;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.DistanceOctTreeVisualisation;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;

/**
 * Same one-job queue as the grid version. The worker writes triangles into the shared
 * DistanceOctTreeVisualisation, and the returned group is empty and only marks completion.
 */
public class OctTreeCsgVisualisation implements CsgVisualisation {
    /**
     * Leaves one processor free but always keeps at least one thread.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

    private Widget3D widget3D;
    private CsgNode dirtyCsgNode = null;
    private Quality dirtyQuality = Quality.MEDIUM;
    /**
     * Null while no job runs. update() sets it when it starts a job and clears it once that job's
     * completion is handled.
     */
    private Future<BranchGroup> future = null;
    /**
     * Shared by both threads: the worker fills it through updateTriangles, and the update() caller
     * applies it with updateJava3D. Its group is added to the widget once, in the constructor.
     */
    private DistanceOctTreeVisualisation visualisation;

    public OctTreeCsgVisualisation(Appearance appearance) {
        widget3D = new Widget3D(SGUtils.createBranchGroup());
        visualisation = new DistanceOctTreeVisualisation(appearance);
        widget3D.addContent(visualisation.getBG());
    }

    @Override
    public BranchGroup getBG() {
        return widget3D;
    }

    @Override
    public void set(CsgNode csgNode, Quality quality) {
        // No previous node is kept here, so nothing can be re-queued later.
        dirtyCsgNode = csgNode;
        this.dirtyQuality = quality;
        widget3D.setVisible(dirtyCsgNode != null);
    }

    @Override
    public boolean update() {
        boolean updated = false;
        if (future != null && future.isDone()) {
            // Moves the triangles computed by the worker into the scene graph on the thread
            // calling update().
            visualisation.updateJava3D();
            future = null;
            updated = true;
        }

        // Nodes set while a job runs overwrite each other, and only the latest is built after the
        // running job is collected.
        if (future == null && dirtyCsgNode != null) {
            future = generateVisualisationFuture(dirtyCsgNode, dirtyQuality);
            dirtyCsgNode = null;
        }
        return updated;
    }

    /**
     * Does nothing, so the appearance given to the constructor stays in use.
     */
    @Override
    public void setAppearance(Appearance appearance) {
    }

    public Future<BranchGroup> generateVisualisationFuture(CsgNode node, Quality quality) {
        // The clone keeps later edits to the caller's node from reaching the running job.
        CsgNode clone = node.createDeepClone();
        return executor.submit(() -> generateVisualisation(clone, quality));
    }

    private BranchGroup generateVisualisation(CsgNode csgNode, Quality quality) {
        try {
            Node node = CsgNodeToNode.toNode(csgNode, new Mat4());
            BBox aabb = AABBCreator.createAABB(node);
            int depth = quality.getDepth();

            visualisation.updateTriangles(new DistanceOctTree(aabb, DistanceCreator.createDistanceProducer(node)), depth);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return SGUtils.createBranchGroup();
    }
}
