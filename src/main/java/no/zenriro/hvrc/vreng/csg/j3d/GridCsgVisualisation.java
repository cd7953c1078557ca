/*
 * Renders a CSG tree as a Java 3D branch group, building each result on a shared thread pool and
 * swapping it into a widget once it is ready. set stores the node and quality as pending, and
 * update is meant to be polled, for example once per frame. Each update first installs a finished
 * job's result and then starts a job for any pending node, so each instance has at most one job
 * running and repeated sets collapse into the latest one. setAppearance marks the last node
 * pending again so that the next update rebuilds it.
 */
package no.zenriro.hvrc.vreng.csg.j3d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.DistanceCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.DistanceVisualisation;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.WakeupOnElapsedFrames0Behavior;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.radiation.BoxShield;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

public class GridCsgVisualisation implements CsgVisualisation {

    /**
     * Demo state shared with the frame behaviour: the sphere's rotation in degrees, and the time
     * at which the current full turn started.
     */
    static double angleDeg = 0;
    static long startTime = System.nanoTime();

    public static void main(String[] args) {
        Appearance app = BoxShield.colorApp(new Color3f(0.5f, 0.5f, 1));
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0));

        BranchGroup bg = SGUtils.createBranchGroup();
        Widget3D widget3D = new Widget3D(new Sphere(1, 10, 10));

        bg.addChild(SGUtils.createTransformGroup(new Vec3(3, 0, 0), SGUtils.wrapInBrancGroup(new Box(), widget3D)));

        GridCsgVisualisation gridCsgVisualisation = new GridCsgVisualisation(app, true);

        bg.addChild(gridCsgVisualisation.getBG());

        // Each frame advances the angle by 10 degrees, rebuilds box-minus-sphere and spins until
        // update returns true, so the frame blocks until its own result is installed.
        bg.addChild(SGUtils.wrapInBrancGroup(new WakeupOnElapsedFrames0Behavior(() -> {
            angleDeg += 10;
            if (angleDeg >= 360) {
                long endTime = System.nanoTime();
                // Prints the seconds taken for one full turn of 36 frames.
                System.out.println("bbbbbbbbbbbbbbbbb  " + ((endTime - startTime) / 1000000000.0));
                angleDeg = 0;
                startTime = endTime;
            }

            // The same matrix drives the wireframe widget and the subtracted CSG sphere, so the
            // wireframe outlines the hole.
            Mat4 mat4 = new Mat4().rotateEulerDeg(0, (float) (angleDeg), 0).translate(0, 0, 1);
            widget3D.setTransform(mat4);
            CsgOperation operation = PropertyOwnerFactory.create(CsgOperation.class);
            operation.operator.set(CsgOperation.Operator.DIFFERENCE);
            operation.add(new CsgBox());
            CsgSphere csgSphere = new CsgSphere();
            csgSphere.setLocalTransform(mat4);
            operation.add(csgSphere);

            gridCsgVisualisation.set(operation, Quality.HIGH);

            while (!gridCsgVisualisation.update()) {
                Thread.yield();
            }
        })));

        ObjectViewer.view(bg);
    }

    /**
     * Pool shared by all instances and sized to the processor count, so several visualisations can
     * build in parallel.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private Widget3D widget3D;
    private Appearance appearance;
    /**
     * Last node passed to set, kept so setAppearance can queue it again after dirtyCsgNode has
     * been consumed.
     */
    private CsgNode lastCsgNode = null;
    private CsgNode dirtyCsgNode = null;
    private Quality dirtyQuality = Quality.MEDIUM;
    /**
     * Job currently building; it is null when no job is running.
     */
    private Future<BranchGroup> future = null;
    public boolean useThreading = true;

    public GridCsgVisualisation(Appearance appearance, boolean useThreading) {
        widget3D = new Widget3D(SGUtils.createBranchGroup());
        this.appearance = appearance;
        this.useThreading = useThreading;
    }

    @Override
    public BranchGroup getBG() {
        return widget3D;
    }

    @Override
    public void set(CsgNode node, Quality quality) {
        dirtyCsgNode = node;
        lastCsgNode = node;
        dirtyQuality = quality;
        // A null node hides the widget, and update then queues nothing.
        widget3D.setVisible(dirtyCsgNode != null);
    }

    @Override
    public boolean update() {
        boolean updated = false;
        // The result is swapped in only once the job is done. If get throws, the content stays
        // empty and the call still counts as an update.
        if (future != null && future.isDone()) {
            widget3D.getContentParent().removeAllChildren();
            try {
                widget3D.getContentParent().addChild(future.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
            future = null;
            updated = true;
        }

        // A new job starts only when none is running, so a node set while a job runs waits for the
        // next poll.
        if (future == null && dirtyCsgNode != null) {
            future = generateVisualisationFuture(dirtyCsgNode, dirtyQuality);
            dirtyCsgNode = null;
        }
        return updated;
    }

    @Override
    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
        // The job reads the appearance field only when it runs, and requeueing the last node
        // applies the new appearance on the next update.
        dirtyCsgNode = lastCsgNode;
    }

    public Future<BranchGroup> generateVisualisationFuture(CsgNode node, Quality quality) {
        // work on a deep copy so later edits of the node don't affect the running job
        final CsgNode copy = node.createDeepClone();
        return executor.submit(() -> generateVisualisation(copy, quality));
    }

    private BranchGroup generateVisualisation(CsgNode csgNode, Quality quality) {
        try {
            // The tree is converted with an identity root transform and its bounds give the
            // sampling box. The distance field is sampled over that box at the quality's division
            // count.
            no.zenriro.hvrc.rad.calc.intersect.csg.model.Node node = CsgNodeToNode.toNode(csgNode, new Mat4());
            BBox aabb = AABBCreator.createAABB(node);
            BranchGroup distanceVisualisation = new DistanceVisualisation(aabb, DistanceCreator.createDistanceProducer(node))//
                    .update(appearance, quality.getDivisions(), useThreading);

            return distanceVisualisation;
        } catch (Throwable e) {
            e.printStackTrace();
            return SGUtils.createBranchGroup();
        }
    }
}
