/*
 * Builds a viewpoints manager on a bare view transform group, creates one viewpoint from a posed
 * view, and checks that writing it to XML and reading it back keeps its name, type, target
 * distance and transform.
 */
package no.zenriro.hvrc.navigation.tools.viewpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.navigation.tools.viewpoints.j3d.J3DViewpointsManager;

/** Viewpoints of the viewer's viewpoints manager written to XML and read back. */
class ViewpointsManagerTest {

    @Test
    void customViewpointsSurviveXmlRoundTrip() {
        TransformGroup viewTG = new TransformGroup();
        // The last argument supplies 7.5f, and the test later expects that value as the read-back
        // viewpoint's distanceToTarget.
        J3DViewpointsManager manager = new J3DViewpointsManager(false, viewTG, new View(), new BranchGroup(), () -> 7.5f);
        // With no viewpoints created yet, getViewpointsXML(-1) returns null rather than an empty
        // document.
        assertNull(manager.getViewpointsXML(-1), "nothing to write");

        Transform3D t3d = new Transform3D();
        t3d.rotY(0.75);
        t3d.setTranslation(new Vector3d(1, 2, 3));
        viewTG.setTransform(t3d);
        // The new viewpoint takes the transform currently on viewTG, and here its numbering starts
        // at 1.
        Viewpoint created = manager.createViewpoint(null);
        assertEquals("Viewpoint 1", created.name);

        // Reads the freshly written XML back with the same manager, giving one viewpoint for the
        // one created.
        Viewpoint[] read = manager.viewpointsFromXML(manager.getViewpointsXML(-1), false);
        assertEquals(1, read.length);
        assertEquals("Viewpoint 1", read[0].name);
        assertEquals(Viewpoint.CUSTOM, read[0].type);
        assertEquals(7.5f, read[0].distanceToTarget);
        assertTrue(read[0].getTransform().epsilonEquals(t3d, 1e-6));
    }
}
