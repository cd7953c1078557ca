/*
 * Tests inspector panels built on MockupEditor objects. SimulationObjectInspect's header follows
 * the object's name only while the inspector is shown. SimulationObjectListInspect builds its
 * panes without changing the list the caller passed in.
 */
package no.zenriro.hvrc.vred.ui.inspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.vred.editor.MockupEditor;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/** Inspectors of simulation objects. */
class InspectTest {

    private static String headerText(SimulationObjectInspect inspect) {
        // The name label is read as component 1 of the header.
        return ((JLabel) inspect.getHeader().getComponent(1)).getText();
    }

    /** The object inspector as ObjectInspector reuses it: shown, replaced, shown again. */
    @Test
    void destroyedInspectorStopsFollowingTheNameUntilShownAgain() {
        MockupEditor editor = new MockupEditor();
        SimulationObject obj = editor.addSimulationObject("a");
        SimulationObjectInspect inspect = new SimulationObjectInspect(editor, obj);
        assertEquals("a", headerText(inspect));

        inspect.destroy();
        // After destroy, renaming to "b" does not reach the header, which still shows "a".
        obj.getTransform().name.set("b");
        assertEquals("a", headerText(inspect));

        // Setting the object again makes the header follow renames once more.
        inspect.setSimulationObject(obj, null);
        obj.getTransform().name.set("c");
        assertEquals("c", headerText(inspect));
    }

    @Test
    void listInspectorShowsTheGivenObjectsAndKeepsTheCallersList() {
        MockupEditor editor = new MockupEditor();
        List<SimulationObject> selected = new ArrayList<>(List.of(
                editor.addSimulationObject("a"), editor.addSimulationObject("b")));
        SimulationObjectListInspect inspect = new SimulationObjectListInspect(editor, selected, null);
        // The caller's list still holds both objects after the inspector is built.
        assertEquals(2, selected.size());
        assertTrue(inspect.panes.getComponentCount() > 0);
    }
}
