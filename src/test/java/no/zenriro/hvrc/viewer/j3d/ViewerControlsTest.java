/*
 * Shows one J3DGenericViewer, with a box carrying a Material, in a frame. java.awt.Robot reads
 * pixels back to check that the background, headlight, ambient light, fog and HUD compass actions
 * change the rendered image. The viewer, frame and robot are static and shared by all tests.
 * showScene sets them up once and close disposes the frame. In controlsChangeTheScene each control
 * is turned back off before the next is tried, so each step depends on the state the one before
 * left. Every read waits 700 ms for rendering and needs a real screen.
 */
package no.zenriro.hvrc.viewer.j3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.navigation.tools.NavigationMode;
import no.zenriro.hvrc.navigation.tools.examine.j3d.J3DExamine;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightAction;
import no.zenriro.hvrc.viewer.util.ambientlight.ui.AmbientLightActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorAction;
import no.zenriro.hvrc.viewer.util.backgroundcolor.ui.BackgroundColorActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.fog.ui.FogAction;
import no.zenriro.hvrc.viewer.util.fog.ui.FogActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightAction;
import no.zenriro.hvrc.viewer.util.headlight.ui.HeadlightActionViewerCoupling;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassAction;
import no.zenriro.hvrc.viewer.util.hudcompass.ui.HUDCompassActionViewerCoupling;

/** The viewer's light, background, fog and compass controls change what a shown J3DGenericViewer draws. */
class ViewerControlsTest {

    /**
     * The test sets this background color and expects to read it back exactly at a corner pixel.
     */
    private static final Color BLUE = new Color(0, 0, 200);

    private static J3DGenericViewer viewer;
    private static JFrame frame;
    private static Robot robot;

    /** A white box filling the middle of the view, its front face 5 units away. */
    @BeforeAll
    static void showScene() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            viewer = new J3DGenericViewer(null);
            Appearance appearance = new Appearance();
            appearance.setMaterial(new Material());
            BranchGroup scene = new BranchGroup();
            // The Material lets lights shade the box; with no lights on, it renders dark. A
            // half-size of 1 puts the front face at z = 1.
            scene.addChild(new Box(1f, 1f, 1f, Primitive.GENERATE_NORMALS, appearance));
            viewer.addGeometry(scene);
            frame = new JFrame();
            frame.add(viewer.getCanvas());
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
        Transform3D t3d = new Transform3D();
        // With the view at z = 6, the box's front face is 5 units away, and a box of half-size 1
        // at that distance fills the middle of the canvas.
        t3d.setTranslation(new Vector3d(0, 0, 6));
        viewer.getViewTG().setTransform(t3d);
        robot = new Robot();
    }

    @AfterAll
    static void close() {
        frame.dispose();
    }

    /** The color drawn at a point of the canvas, once the change is rendered. */
    private static Color pixel(int x, int y) throws Exception {
        // A fixed wait. If rendering takes longer, the pixel read is from the image before the
        // change.
        Thread.sleep(700);
        Point origin = viewer.getCanvas().getLocationOnScreen();
        // Robot reads in screen coordinates, so the canvas-local point is shifted by the canvas's
        // place on screen.
        return robot.getPixelColor(origin.x + x, origin.y + y);
    }

    private static Color center() throws Exception {
        return pixel(viewer.getCanvas().getWidth() / 2, viewer.getCanvas().getHeight() / 2);
    }

    /** Tells whether a red pixel of the compass needle is in the lower left quarter. */
    private static boolean compassShown() throws Exception {
        Thread.sleep(700);
        Point origin = viewer.getCanvas().getLocationOnScreen();
        // For a 400 by 300 canvas, w = 100 and h = 75, and the capture covers x 0 to 99 and y 225
        // to 299 of the canvas.
        int w = viewer.getCanvas().getWidth() / 4, h = viewer.getCanvas().getHeight() / 4;
        java.awt.image.BufferedImage image = robot.createScreenCapture(
                new java.awt.Rectangle(origin.x, origin.y + 3 * h, w, h));
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) {
                Color c = new Color(image.getRGB(x, y));
                // Only a strongly red pixel counts, so white box pixels and blue background pixels
                // never match.
                if (c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60)
                    return true;
            }
        return false;
    }

    /** The test program's start shows its viewer window. */
    @Test
    void testProgramShowsItsWindow() {
        // Constructing the test program opens its own frame. It is found as the first showing
        // JFrame other than the shared one and closed, and get() fails the test if there is none.
        new J3DGenericViewerTest();
        Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && w != frame && w.isShowing())
                .findFirst().get().dispose();
    }

    @Test
    void controlsChangeTheScene() throws Exception {
        BackgroundColorAction background = new BackgroundColorAction(Color.BLACK);
        new BackgroundColorActionViewerCoupling(background, viewer);
        background.setBackgroundColor(BLUE);
        // Pixel (5, 5) is outside the box, so it shows the background.
        assertEquals(BLUE, pixel(5, 5));

        HeadlightAction headlight = new HeadlightAction();
        new HeadlightActionViewerCoupling(headlight, viewer);
        assertTrue(center().getRed() < 50, "dark without lights");
        // Each actionPerformed switches the light, so a second call turns it off again.
        headlight.actionPerformed(null);
        assertEquals(Color.WHITE, center());
        headlight.actionPerformed(null);

        AmbientLightAction ambient = new AmbientLightAction();
        new AmbientLightActionViewerCoupling(ambient, viewer);
        ambient.actionPerformed(null);
        Color ambientLit = center();
        assertTrue(ambientLit.getRed() > 20 && ambientLit.getRed() < 128, "dim ambient light: " + ambientLit);
        ambient.actionPerformed(null);
        // The ambient light goes off and the headlight back on, so the fog and compass steps start
        // from a white box.
        headlight.actionPerformed(null);

        FogAction fog = new FogAction();
        new FogActionViewerCoupling(fog, viewer);
        // The back clip is set just past the box's front face, 5 units away. The fogged pixel is
        // expected to lean toward blue and be darker than white.
        viewer.setBackClipDistance(5.2);
        fog.actionPerformed(null);
        Color fogged = center();
        assertTrue(fogged.getRed() < 200 && fogged.getBlue() > fogged.getRed(), "box fades into blue fog: " + fogged);
        fog.actionPerformed(null);
        // With fog off again, the headlit box reads pure white.
        assertEquals(Color.WHITE, center());

        HUDCompassAction compass = new HUDCompassAction();
        new HUDCompassActionViewerCoupling(compass, viewer);
        assertFalse(compassShown());
        compass.actionPerformed(null);
        assertTrue(compassShown());
        compass.actionPerformed(null);
        assertFalse(compassShown());
    }

    @Test
    void examineIsOffWhileTheViewMovesToFly() throws Exception {
        // A second viewer, built on the event thread, so the shared one keeps its navigation mode.
        SwingUtilities.invokeAndWait(() -> {
            J3DGenericViewer other = new J3DGenericViewer(null);
            // The switch to examine is made without animation. Only the move to fly is animated,
            // and examine must already be disabled while that move runs.
            other.animateViewWhenNavigationModeIsChanged(false);
            other.setNavigationMode(NavigationMode.EXAMINE_NAVIGATION);
            other.animateViewWhenNavigationModeIsChanged(true);
            other.setNavigationMode(NavigationMode.FLY_NAVIGATION);
            assertFalse(((J3DExamine) other.getExamineNavigationHandler()).examineBehavior.getEnable());
        });
    }
}
