/*
 * Builds a displayable surface for a CSG shape on a shared background thread pool and hands the
 * result to the Java 3D scene through a Widget3D. set records the latest shape and quality as
 * pending and hides the widget when the shape is null. update, called repeatedly, first installs a
 * finished job's result and then starts one job for the pending shape. update therefore keeps at
 * most one job of its own running and skips shapes that were replaced before they started. Each
 * job converts a deep clone of the shape into a distance function over its bounding box and builds
 * the surface with either a grid-based or an octree-based visualisation.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.DistanceCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.DistanceOctTree;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.DistanceOctTreeVisualisation;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.DistanceVisualisation;
import no.zenriro.hvrc.rad.calc.intersect.csg.visualisation.ThreadedDistanceOctTreeVisualisation;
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
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

public class ThreadedDistanceVisualisation implements CsgVisualisation
{
    /**
     * Shared by all instances, with one thread fewer than the processor count but at least one;
     * for example, 8 processors give 7 threads and 1 processor gives 1.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()-1));

    public boolean useOctTree = false;
    public boolean useDistanceOctTreeVisualisation = false;

    private Widget3D widget3D = new Widget3D(SGUtils.createBranchGroup());
    private final Appearance appearance;

    /**
     * Shape waiting to be processed; set overwrites it and update clears it when submitting a job,
     * so only the newest of several quick sets is rendered.
     */
    private CsgNode dirtyCsgNode = null;
    private Quality dirtyQuality = Quality.MEDIUM;
    /**
     * The running background job, or null when there is none; it is replaced only after its result
     * has been installed.
     */
    private Future<BranchGroup> future = null;

    // Used for OctTreeVisualisation
    private DistanceOctTreeVisualisation visualisation;

    private ThreadedOctTreeVisualisation visualisation2;

    /**
     * Demo: a box minus a sphere that circles once every 20 seconds, resubmitted every frame. For
     * example, 5 seconds into a cycle gives 360*5/20 = 90 degrees.
     */
    public static void main(String[] args)
    {
        final Appearance blue = BoxShield.colorApp(new Color3f(0.5f, 0.5f, 1f));
        final Appearance green = BoxShield.colorApp(new Color3f(0.5f, 1f, 0.5f));

        final BranchGroup bg = SGUtils.createBranchGroup();
        final Widget3D sphere = new Widget3D(new Sphere(1f, 10, 10));
        bg.addChild(SGUtils.createTransformGroup(new Vec3(3, 0, 0), SGUtils.wrapInBrancGroup(new Box(), sphere)));
        final ThreadedDistanceVisualisation testVisualisation = new ThreadedDistanceVisualisation(blue);
        bg.addChild(testVisualisation.getBG());
        bg.addChild(SGUtils.wrapInBrancGroup(new WakeupOnElapsedFrames0Behavior(() -> {

            double rotation = 360 * ((System.nanoTime() % 20_000_000_000L)) / 20_000_000_000.0;

            final Mat4 transform = new Mat4().rotateEulerDeg(0, (float)rotation, 0).translate(0, 0, 1f);
            sphere.setTransform(transform);
            final CsgOperation operation = PropertyOwnerFactory.create(CsgOperation.class);
            operation.operator.set(CsgOperation.Operator.DIFFERENCE);
            operation.add(new CsgBox());
            final CsgSphere s = new CsgSphere();
            s.setLocalTransform(transform);
            operation.add(s);
            testVisualisation.set(operation, Quality.MEDIUM);
            testVisualisation.update();
        })));
        ObjectViewer.view(bg);
    }

    public ThreadedDistanceVisualisation(Appearance appearance)
    {
        this.appearance = appearance;
        this.visualisation = new DistanceOctTreeVisualisation(appearance);
        widget3D.addContent(this.visualisation.getBG());
    }

    @Override
    public BranchGroup getBG()
    {
        return widget3D;
    }

    @Override
    public void setAppearance(Appearance appearance)
    {

    }

    @Override
    public void set(CsgNode csgDefinition, Quality quality)
    {
        this.dirtyCsgNode = csgDefinition;
        this.dirtyQuality = quality;
        widget3D.setVisible(this.dirtyCsgNode != null);
        if (visualisation2 != null)
        {
            visualisation2.set(csgDefinition, quality.getDepth());
        }
    }

    @Override
    public boolean update()
    {
        if (visualisation2 != null)
        {
            visualisation2.updateFromJava3DThread();
            return false;
        }
        else
        {
            boolean changed = false;
            // The result is read only after isDone returns true, so future.get below does not
            // block. An exception is printed and leaves the content empty, since the old children
            // were already removed.
            if (future != null && future.isDone())
            {
                if (useDistanceOctTreeVisualisation)
                {
                    // In this mode the job filled the shared DistanceOctTreeVisualisation and
                    // returned an empty group, so only its Java 3D side needs refreshing.
                    visualisation.updateJava3D();
                }
                else
                {
                    widget3D.getContentParent().removeAllChildren();
                    try
                    {
                        widget3D.getContentParent().addChild(future.get());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                future = null;
                changed = true;
            }
            // A new job starts only when none is running, including right after a result was
            // installed. A shape set during that job is therefore picked up in the same call that
            // installs the job's result.
            if (future == null && dirtyCsgNode != null)
            {
                future = generateVisualisationFuture(dirtyCsgNode, dirtyQuality);
                dirtyCsgNode = null;
            }
            return changed;
        }
    }

    public Future<BranchGroup> generateVisualisationFuture(CsgNode csgDefinition, Quality quality)
    {
        // The clone keeps the worker thread from seeing edits made to the caller's node after
        // submission.
        final CsgNode clone = csgDefinition.createDeepClone();
        return executor.submit(() -> generateVisualisation(clone, quality));
    }

    private BranchGroup generateVisualisation(CsgNode csgNode, Quality quality)
    {
        try
        {
            // Converted with an identity matrix, so the shape stays in its own coordinates; its
            // axis-aligned bounding box then limits the region where distances are sampled.
            final no.zenriro.hvrc.rad.calc.intersect.csg.model.Node kdNode = CsgNodeToNode.toNode(csgNode, new Mat4());

            final BBox aabb = AABBCreator.createAABB(kdNode);

            final int recursionDepth = quality.getDepth();

            if (useDistanceOctTreeVisualisation)
            {
                this.visualisation.updateTriangles(new DistanceOctTree(aabb, DistanceCreator.createDistanceProducer(kdNode)), recursionDepth);
                return SGUtils.createBranchGroup();
            }
            else
            {
                BranchGroup bg = null;
                final long t0 = System.nanoTime();
                // The octree path uses the quality's recursion depth, while the grid path uses its
                // division count.
                if ( useOctTree ) {
                    final ThreadedDistanceOctTreeVisualisation otv = new ThreadedDistanceOctTreeVisualisation (new DistanceOctTree (aabb, DistanceCreator.createDistanceProducer(kdNode)));
                    bg = otv.update (appearance, recursionDepth);
                } else {
                    final DistanceVisualisation dv = new DistanceVisualisation (aabb, DistanceCreator.createDistanceProducer(kdNode));
                    bg = dv.update (appearance, quality.getDivisions(), true);
                }
                final long t1 = System.nanoTime();
                return bg;
            }

        } catch (Throwable t)
        {
            // Any failure, errors included, yields an empty group, so update still installs a
            // result and clears the old surface.
            t.printStackTrace();
            return SGUtils.createBranchGroup();
        }
    }
}
