/*
 * Loads one small VRML world that holds a TimeSensor-driven interpolator, a PlaneSensor and a
 * SphereSensor. It checks that SensorBrowser and the sensor wrappers write their results into the
 * routed transforms. load writes WORLD to the temporary folder and reads it through
 * SGUtils.loadFile, so each test starts from a fresh scene. translation reads back where Mover
 * currently stands.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;
import org.jdesktop.j3d.loaders.vrml97.impl.PlaneSensor;
import org.jdesktop.j3d.loaders.vrml97.impl.SFBool;
import org.jdesktop.j3d.loaders.vrml97.impl.SFRotation;
import org.jdesktop.j3d.loaders.vrml97.impl.SFVec3f;
import org.jdesktop.j3d.loaders.vrml97.impl.SphereSensor;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VRML sensors found by SensorBrowser, driven by time and drags, and sent along ROUTEs. */
class SensorBrowserTest {

    /**
     * Mover is fed by two routes. One is the Clock, driving Path from y 0 to y 4 over one cycle.
     * The other is the Drag PlaneSensor, whose maxPosition 2 1 clamps x to 2 and y to 1. Spin
     * starts from an offset of 1 radian about y.
     */
    static final String WORLD = "#VRML V2.0 utf8\n"
            + "DEF Mover Transform { children [ Shape { geometry Box { } } DEF Drag PlaneSensor { maxPosition 2 1 } ] }\n"
            + "DEF Clock TimeSensor { cycleInterval 2 loop TRUE }\n"
            + "DEF Path PositionInterpolator { key [ 0 1 ] keyValue [ 0 0 0, 0 4 0 ] }\n"
            + "ROUTE Clock.fraction_changed TO Path.set_fraction\n"
            + "ROUTE Path.value_changed TO Mover.set_translation\n"
            + "ROUTE Drag.translation_changed TO Mover.set_translation\n"
            + "DEF Turner Transform { children [ Shape { geometry Box { } } DEF Spin SphereSensor { offset 0 1 0 1 } ] }\n";

    @TempDir
    Path dir;

    private VrmlScene load() throws IOException {
        Path file = dir.resolve("sensors.wrl");
        Files.writeString(file, WORLD);
        return (VrmlScene) SGUtils.loadFile(file.toString());
    }

    /**
     * Reads the current transform of Mover's TransformGroup and takes only its translation.
     */
    private static Vector3d translation(VrmlScene scene) {
        Transform3D t = new Transform3D();
        ((TransformGroup) scene.getNamedObjects().get("Mover")).getTransform(t);
        Vector3d v = new Vector3d();
        t.get(v);
        return v;
    }

    @Test
    void enabledTimeSensorsMoveRoutedTransforms() throws IOException {
        VrmlScene scene = load();
        assertTrue(SensorBrowser.hasSensors(scene));
        // Building a Canvas3D needs a graphics configuration, so this test needs a display.
        SensorBrowser browser = new SensorBrowser(new Canvas3D(SimpleUniverse.getPreferredConfiguration()), new BranchGroup(), scene);
        // Only Clock counts as a time sensor. The two drag sensors are not in this list.
        assertEquals(1, browser.getTimeSensors().size());

        browser.updateTimeSensors(0.5); // a quarter of the 2 s cycle
        // Fraction 0.5 / 2 = 0.25, and 0.25 × 4 gives y = 1.
        assertEquals(new Vector3d(0, 1, 0), translation(scene));
        browser.updateTimeSensors(3.0); // second cycle, half way
        // Because the Clock loops, 3.0 s is 1.0 s into the second cycle. That is fraction 0.5, so
        // y = 2.
        assertEquals(new Vector3d(0, 2, 0), translation(scene));

        ((SFBool) browser.getTimeSensors().get(0).getField("enabled")).setValue(false);
        // An enabled Clock would reach fraction 0.75 here and move y to 3. The disabled one leaves
        // Mover at y = 2.
        browser.updateTimeSensors(3.5);
        assertEquals(new Vector3d(0, 2, 0), translation(scene));
    }

    @Test
    void planeSensorDragIsClampedSentAndKeptAsOffset() throws IOException {
        VrmlScene scene = load();
        PlaneSensor drag = sensor(scene, PlaneSensor.class);
        PlaneSensorWrapper wrapper = new PlaneSensorWrapper(drag);
        assertSame(scene.getNamedObjects().get("Mover"), wrapper.getParentNode());
        assertTrue(wrapper.isEnabled());

        // Starting from (5, -3, 7), x is clamped to the maximum 2 and y to 0, and z is dropped,
        // which gives (2, 0, 0).
        wrapper.setTranslation(new Vec3(5, -3, 7));
        assertEquals(new Vector3d(2, 0, 0), translation(scene));

        // Stores the last sent translation as the offset, so the next drag starts from (2, 0, 0).
        wrapper.updateOffset();
        assertArrayEquals(new float[] {2, 0, 0}, ((SFVec3f) drag.getField("offset")).getValue());
        wrapper.setIsActive(true);
        assertTrue(((SFBool) drag.getField("isActive")).getValue());
        // Releasing clears isActive, which setIsActive turned on.
        wrapper.released(true);
        assertFalse(((SFBool) drag.getField("isActive")).getValue());
    }

    @Test
    void sphereSensorDragStartsFromItsOffset() throws IOException {
        VrmlScene scene = load();
        SphereSensor spin = sensor(scene, SphereSensor.class);
        // The 0.5 radian drag about y adds to the 1 radian offset, so the rotation sent is 1.5
        // radians.
        new SphereSensorWrapper(spin).setRotation(new AxisAngle4f(0, 1, 0, 0.5f));
        assertArrayEquals(new float[] {0, 1, 0, 1.5f}, ((SFRotation) spin.getField("rotation")).getValue(), 1e-5f);
    }

    /**
     * Scans the implementation nodes of the DEF table and returns the last one of the given type,
     * or null if none is found. WORLD has exactly one of each sensor type.
     */
    private static <T> T sensor(VrmlScene scene, Class<T> type) {
        T found = null;
        for (BaseNode n : SensorBrowser.getImplNodes(scene.getDefineTable()))
            if (type.isInstance(n))
                found = type.cast(n);
        return found;
    }
}
