/*
 * These tests show a shared J3DGenericViewer with a floor and a wall and drive its navigation by
 * dispatching synthetic mouse events to its canvas. Positions are read back from the view
 * transform group. Mode switches and viewpoint transitions are awaited through FrameUpdateListener
 * callbacks, with latches counted down in transitionEnded. One test uses its own J3DFitToView on a
 * bare View and TransformGroup instead of the shown viewer.
 */
package no.zenriro.hvrc.navigation.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.navigation.tools.fittoview.j3d.J3DFitToView;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.viewer.j3d.J3DGenericViewer;

/** Mouse navigation, terrain following, collision and transitions of a shown J3DGenericViewer. */
class NavigationTest {

    private static J3DGenericViewer viewer;
    private static JFrame frame;

    /** A floor at y = 0 and a wall whose front face is at z = -4.9. */
    @BeforeAll
    static void showScene() throws Exception {
        // Box takes half-extents, so the floor centred at y = -0.05 with half-height 0.05 has its
        // top at y = 0 and spans -10..10 in x and z. The wall centred at z = -5 with half-depth
        // 0.1 spans x -2..2, y 0..2, and z -5.1..-4.9.
        SwingUtilities.invokeAndWait(() -> {
            viewer = new J3DGenericViewer(null);
            BranchGroup scene = new BranchGroup();
            scene.addChild(box(0, -0.05, 0, 10f, 0.05f, 10f));
            scene.addChild(box(0, 1, -5, 2f, 1f, 0.1f));
            viewer.addGeometry(scene);
            frame = new JFrame();
            frame.add(viewer.getCanvas());
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
        // One second lets the frame and the canvas come up before mouse events are dispatched.
        Thread.sleep(1000);
    }

    @AfterAll
    static void close() {
        frame.dispose();
    }

    /**
     * Places a Box primitive with half-extents sx, sy and sz, centred at the given point; the
     * Material gives it a lit appearance.
     */
    private static Node box(double x, double y, double z, float sx, float sy, float sz) {
        Appearance appearance = new Appearance();
        appearance.setMaterial(new Material());
        Transform3D t3d = new Transform3D();
        t3d.setTranslation(new Vector3d(x, y, z));
        TransformGroup tg = new TransformGroup(t3d);
        tg.addChild(new Box(sx, sy, sz, Primitive.GENERATE_NORMALS, appearance));
        return tg;
    }

    /**
     * Returns only the translation part of the view transform and ignores any rotation.
     */
    private static Vector3d viewPosition() {
        Transform3D t3d = new Transform3D();
        viewer.getViewTG().getTransform(t3d);
        Vector3d position = new Vector3d();
        t3d.get(position);
        return position;
    }

    /**
     * Starting from a new identity transform also clears any rotation left on the shared view by
     * an earlier test.
     */
    private static void setViewPosition(double x, double y, double z) {
        Transform3D t3d = new Transform3D();
        t3d.setTranslation(new Vector3d(x, y, z));
        viewer.getViewTG().setTransform(t3d);
    }

    /** Holds the left button dragged upwards by the given pixels for a while. */
    private static void dragUp(int pixels, long millis) throws Exception {
        Component canvas = viewer.getCanvas();
        long when = System.currentTimeMillis();
        SwingUtilities.invokeAndWait(() -> {
            // A press at (200, 150) followed by a drag at the same point sets the drag origin; the
            // second drag then moves the pointer up by the given number of pixels, since screen y
            // grows downwards.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_MASK, 200, 150, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, when, InputEvent.BUTTON1_DOWN_MASK, 200, 150, 0, false));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, when, InputEvent.BUTTON1_DOWN_MASK, 200, 150 - pixels, 0, false));
        });
        // The button is held for millis so that navigation keeps moving the view for that long
        // before the release.
        Thread.sleep(millis);
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
                new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, when, InputEvent.BUTTON1_MASK, 200, 150 - pixels, 1, false, MouseEvent.BUTTON1)));
        // A short wait after the release lets the last movement finish before the position is
        // read.
        Thread.sleep(300);
    }

    @Test
    void flyDragMovesForwardAndWalkFollowsFloorAndStopsAtWall() throws Exception {
        // The view starts 3 m above the floor top with no rotation, so forward is -z.
        setViewPosition(0, 3, 0);
        dragUp(50, 800);
        Vector3d flown = viewPosition();
        assertTrue(flown.z < -0.5, "fly moves along -z: " + flown);
        // Fly mode moves along the view direction only, so the height stays at exactly 3.
        assertEquals(3.0, flown.y, 1e-6);

        switchMode(NavigationMode.WALK_NAVIGATION);

        AtomicInteger collisions = new AtomicInteger();
        // The listener counts collision callbacks during the walk, so the test can see that the
        // wall was hit at least once.
        viewer.getWalkNavigationHandler().setCollisionListener(collisions::incrementAndGet);
        // A larger drag held for 4 s gives the walk enough time to cover the roughly 4 m from the
        // fly end point to the wall.
        dragUp(150, 4000);
        Vector3d walked = viewPosition();
        // Walking puts the eye 1.8 above the floor top at y = 0, no matter the 3 m starting
        // height.
        assertEquals(1.8, walked.y, 1e-3, "eye height above the floor");
        // The wall face at z = -4.9 plus an avatar radius of 0.25 puts the expected stop at z =
        // -4.65, within 0.1.
        assertEquals(-4.9 + 0.25, walked.z, 0.1, "stops avatar radius before the wall");
        assertTrue(collisions.get() > 0);
        // The shared viewer is put back into fly mode so that later tests start from the same mode
        // as this one.
        switchMode(NavigationMode.FLY_NAVIGATION);
    }

    @Test
    void centerViewMeasuresTheDistanceToTheGivenObject() {
        J3DFitToView fitToView = new J3DFitToView(new View(), new TransformGroup());
        // A transition time of 0 lets centerView return without waiting for an animation.
        fitToView.setTransitionTime(0);
        BoundingBox box = new BoundingBox(new Point3d(-1, -1, -1), new Point3d(1, 1, 1));
        Transform3D near = new Transform3D();
        near.setTranslation(new Vector3d(0, 0, -10));
        Transform3D far = new Transform3D();
        far.setTranslation(new Vector3d(0, 0, -20));
        // For a box of half-size 1 centred at the origin, the expected results are the distances
        // from each transform's position to that centre: 10 at z = -10 and 20 at z = -20.
        assertEquals(10, fitToView.centerView(box, near, new Transform3D()), 1e-6);
        assertEquals(20, fitToView.centerView(box, far, new Transform3D()), 1e-6);
    }

    /** Switches the navigation mode and waits for the animated view change to end. */
    private static void switchMode(NavigationMode mode) throws Exception {
        CountDownLatch switched = new CountDownLatch(1);
        FrameUpdateListener listener = listener(switched, null);
        // The listener is added before the mode change so that the end of a short animation cannot
        // be missed.
        viewer.addViewAnimationListener(listener);
        viewer.setNavigationMode(mode);
        assertTrue(switched.await(5, TimeUnit.SECONDS));
        // Removing the listener keeps later animations from calling back into this spent latch.
        viewer.removeViewAnimationListener(listener);
    }

    @Test
    void transitionReachesTargetAndReportsDistanceOrDuration() throws Exception {
        TransformGroup tg = viewer.getViewTG();
        ViewpointTransition transition = new ViewpointTransition(tg);
        Transform3D target = new Transform3D();
        target.rotY(Math.PI / 2);
        target.setTranslation(new Vector3d(1, 2, 3));

        double[] reported = new double[1];
        transition.setFrameUpdateListener(listener(null, reported));
        // With this four-argument form the call has already finished when it returns: the listener
        // has received the passed 2.5 and the group holds the target.
        transition.transitionTo(tg, target, 2.5, 0);
        assertEquals(2.5, reported[0]);
        assertTrue(hasTransform(target, tg));

        // Resetting the view to the origin gives the timed transition a distance to cover to reach
        // the target.
        setViewPosition(0, 0, 0);
        CountDownLatch ended = new CountDownLatch(1);
        transition.setFrameUpdateListener(listener(ended, reported));
        // This three-argument form runs asynchronously, so the test waits on the latch; the value
        // reported at the end must be at least the 400 passed in.
        transition.transitionTo(tg, target, 400);
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertTrue(reported[0] >= 400, "duration reported: " + reported[0]);
        assertTrue(hasTransform(target, tg));
    }

    private static boolean hasTransform(Transform3D expected, TransformGroup tg) {
        Transform3D actual = new Transform3D();
        tg.getTransform(actual);
        return actual.epsilonEquals(expected, 1e-6);
    }

    /**
     * Either argument may be null; per-frame updates are ignored, and only the end of a transition
     * is recorded or signalled.
     */
    private static FrameUpdateListener listener(CountDownLatch ended, double[] reported) {
        return new FrameUpdateListener() {
            public void viewerPositionUpdated(Mat4 matrix) {
            }

            public void transitionEnded(Mat4 matrix, double value) {
                if (reported != null)
                    reported[0] = value;
                if (ended != null)
                    ended.countDown();
            }
        };
    }
}
